/*
 * Keeps the bookkeeping for one job. It builds, once, an HTTP 200 response whose JSON body
 * describes the job, and hands out tasks by patching the task digits at the end of that prebuilt
 * response. A BitSet marks the tasks already answered. getNextTask walks it round-robin from a
 * cursor, so unanswered tasks are given out in turn and reissued until they are answered.
 * submitAnswer appends the first answer for each task to a rotating file writer and reports when
 * every task is answered; close releases that writer.
 */
package upem.jarret.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.common.JSONHelpers;
import upem.jarret.server.filewriter.FileWriter;
import upem.jarret.server.filewriter.FileWriterFactory;
import upem.jarret.server.filewriter.RotatingFileWriterFactory;
import upem.jarret.worker.VersionNumber;
import upem.jarret.worker.WorkerDescription;

public class JobKeeper {
	private static final Logger Logger = LoggerFactory.getLogger(JobKeeper.class);
	private static final Charset CHARSET_UTF8 = Charset.forName("utf-8");
	private static final Charset CHARSET_ASCII = Charset.forName("ascii");
	private static String OK_RESPONSE_TEMPLATE = "HTTP/1.1 200 OK\r\n" +
			"Content-Type: application/json; charset=utf-8\r\n" +
			"Content-Length: %s\r\n" +
			"\r\n";
	/**
	 * The 11 X characters are the task placeholder overwritten for each task; the body ends with
	 * the closing quote, a newline and the brace after them.
	 */
	private static String JSON_TASK_TEMPLATE =
			"{\n" +
			"   \"JobId\": \"%s\",\n" +
			"   \"WorkerVersion\": \"%s\",\n" +
			"   \"WorkerURL\": \"%s\",\n" +
			"   \"WorkerClassName\": \"%s\",\n" +
			"   \"Task\": \"XXXXXXXXXXX\"\n" +
			"}";
	/**
	 * The buffer ends with the quote, newline and brace, so limit minus 4 lands on the last X of
	 * the placeholder.
	 */
	private static final int OFFSET_TO_END_OF_BUFFER_FOR_TASK_NUMBER = -4;
	private static int NB_DIGITS_OF_TASK_IN_TEMPLATE = 11;
	private final long jobId;
	private final BitSet receivedTasks;
	private final int nbTasks;
	private final FileWriter fileWriter;
	private VersionNumber workerVersionNumber;
	private String workerURL;
	private String workerClassName;
	private int jobPriority;

	private static String createJSONTaskTemplate(long jobId, VersionNumber workerVerionNumber, String workerURL, String workerClassName) {
		return String.format(JSON_TASK_TEMPLATE, Long.toString(jobId), workerVerionNumber.toString(), JSONHelpers.JSONencode(workerURL), JSONHelpers.JSONencode(workerClassName));
	}

	private ByteBuffer taskTemplateBuffer;
	/**
	 * Absolute index of the last placeholder X, where the least significant digit of the task
	 * number is written.
	 */
	private int indexOfLSBOfTaskNumber;
	/**
	 * Cursor for the round-robin search; always kept within 0 to nbTasks-1 by getNextTask.
	 */
	private int startingPointForNextTask = 0;
	private int nbReceivedTasks = 0;

	//create a JobKeeper from JobId, JobTaskNumber, WorkerURL, WorkerClassName, WorkerVersion
	//and JobPriority
	public JobKeeper(WorkerDescription workerDescription) {
		Logger.info("Creating JobKeeper from {}", workerDescription);
		this.jobId = workerDescription.getJobId();
		this.jobPriority = workerDescription.getJobPriority();
		this.nbTasks = workerDescription.getJobTaskNumber();
		this.workerURL = workerDescription.getWorkerURL();
		this.workerClassName = workerDescription.getWorkerClassName();
		this.workerVersionNumber = workerDescription.getWokerVersion();
		FileWriterFactory fileWriterFactory = new RotatingFileWriterFactory();
		fileWriter = fileWriterFactory.getFileWriter("/var/tmp/", Long.toString(jobId), 52428800);
		// nbReceivedTasks is 0 here, so the BitSet starts empty and grows as bits are set.
		this.receivedTasks = new BitSet(nbReceivedTasks);
		nbReceivedTasks = 0;
		startingPointForNextTask = 0;
		createTaskTemplateBuffer();
	}

	private void createTaskTemplateBuffer() {
		String taskTemplate = createJSONTaskTemplate(jobId, workerVersionNumber, workerURL, workerClassName);
		ByteBuffer taskTemplateBytes = CHARSET_UTF8.encode(taskTemplate);
		// Content-Length is the UTF-8 byte count of the body with the placeholder still in it; it
		// is computed once and reused for every task, since the placeholder is a fixed
		// NB_DIGITS_OF_TASK_IN_TEMPLATE wide.
		String header = String.format(OK_RESPONSE_TEMPLATE, Integer.toString(taskTemplateBytes.remaining()));
		ByteBuffer headerBytes = CHARSET_ASCII.encode(header);
		taskTemplateBuffer = ByteBuffer.allocateDirect(taskTemplateBytes.remaining() + headerBytes.remaining());
		taskTemplateBuffer.put(headerBytes).put(taskTemplateBytes);
		this.indexOfLSBOfTaskNumber = taskTemplateBuffer.limit() + OFFSET_TO_END_OF_BUFFER_FOR_TASK_NUMBER;
	}

	private int getNextTask() {
		// Searches from the cursor; a result at or past nbTasks means no free task up to the end,
		// so the search wraps to 0. Example: nbTasks 5, tasks 0, 1 and 3 answered, cursor 4 gives
		// 4 and then cursor 0; the next call gives 2 with cursor 3.
		int next = receivedTasks.nextClearBit(startingPointForNextTask);
		if(next ==  -1 || next >= nbTasks) {
			next = receivedTasks.nextClearBit(0);
		}
		// A result still at or past nbTasks means every task is answered, and callers must not ask
		// for more.
		if(next ==  -1 || next >= nbTasks) {
			Logger.error("The method getNextTask() was called for the JobKeeper {} but no available tasks could be found", this);
			throw new AssertionError("The method getNextTask() was called for the JobKeeper " + toString() + " but no available tasks could be found");
		}
		startingPointForNextTask = (next + 1) % nbTasks;
		return next;
	}

	//if returns false there was no room for the JSON otherwise returns true after writing
	//a correct OK HTTP response with the JSON of this task
	public boolean fillWithTask(ByteBuffer buffer) {
		// clear resets the position to 0 and the limit to the capacity, so the whole response,
		// header and body, is copied each time.
		taskTemplateBuffer.clear();
		// Room is checked before taking a task number, so a refused call does not advance the
		// round-robin cursor.
		if(taskTemplateBuffer.remaining() > buffer.remaining()) {
			return false;
		}
		int task = getNextTask();
		Utilities.intToASCIIWithFixedLength(task, taskTemplateBuffer, indexOfLSBOfTaskNumber, NB_DIGITS_OF_TASK_IN_TEMPLATE);
		buffer.put(taskTemplateBuffer);
		Logger.info("JobKeeper for {} gave out task {}", jobId, task);
		return true;
	}

	public long getJobId() {
		return jobId;
	}

	@Override
	public String toString() {
		return "JobKeeper{" +
				"jobId=" + jobId +
				", receivedTasks=" + receivedTasks +
				", nbTasks=" + nbTasks +
				", workerVersionNumber=" + workerVersionNumber +
				", workerURL='" + workerURL + '\'' +
				", workerClassName='" + workerClassName + '\'' +
				", startingPointForNextTask=" + startingPointForNextTask +
				", nbReceivedTasks=" + nbReceivedTasks +
				'}';
	}

	//Tests if the JobKeeper can update with the description of the worker
	//All JobKeeper whith the same JobId have to be consistent for the other fields
	public boolean canBeUpdateWith(WorkerDescription workerDescription) {
		if(workerDescription.getJobId() != jobId) {
			Logger.info("{} can be updated with {}: the JobId do not match", this, workerDescription);
			return false;
		}
		if(workerDescription.getJobTaskNumber() != nbTasks) {
			Logger.info("{} can be updated with {}: the jobTaskNumber do not match", this, workerDescription);
			return false;
		}
		// Only a strictly newer worker version allows an update; an equal or older one is refused,
		// as is any change of job id or task count.
		if(!(workerDescription.getWokerVersion().compareTo(workerVersionNumber) > 0)) {
			Logger.info("{} can be updated with {}: the versionNumber is not greater", this, workerDescription);
			return false;
		}
		return true;
	}

	public int getJobPriority() {
		return jobPriority;
	}

	public boolean submitAnswer(int taskNumber, ByteBuffer buffer) {
		// An out-of-range number is logged and ignored; a repeated answer for a task is not
		// written again.
		if(taskNumber < 0 || taskNumber >= nbTasks) {
			Logger.error("Invalid task number {} submitted to JobKeeper for job {}", taskNumber, jobId);
		} else if(!receivedTasks.get(taskNumber)) {
			receivedTasks.set(taskNumber);
			nbReceivedTasks++;
			try {
				// The task stays marked as received even if this write fails.
				fileWriter.write(buffer);
			} catch (IOException e) {
				Logger.error("IO Error while writing to logs of job {} : {}", jobId, e);
			}
		}
		// The result reports completion of the whole job, so it can be true even for an ignored or
		// repeated answer.
		return nbReceivedTasks == nbTasks;
	}

	public void close() {
		Logger.info("Closing JobKeeper for job {}", jobId);
		try {
			fileWriter.close();
		} catch (IOException e) {
			Logger.error("I/O Error while closing FileWriter for job {}", jobId);
		}
	}
}
