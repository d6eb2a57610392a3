/*
 * Schedules tasks from several jobs for client connections and prepares fixed HTTP responses that
 * are written into their output buffers. fromDescriptionCollections turns worker descriptions into
 * one JobKeeper per job. The keepers are indexed by job id in a map and copied into parallel
 * arrays of keepers and priorities, which drive a weighted round-robin in fillWithTask.
 * submitAnswer routes each answer by job id; when a JobKeeper reports completion, the job is
 * closed and removed and the arrays are rebuilt, which restarts the rotation. Once no job remains,
 * fillWithTask writes a prebuilt ComeBackInSeconds response instead of a task.
 */
package upem.jarret.server;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.worker.WorkerDescription;

public class Keeper {
    private static final int COMEBACKIN = 300;

    private static final Charset CHARSET_ASCII = Charset.forName("ASCII");
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF8");

    private static String OK_RESPONSE_WITHOUT_CONTENT_LENGTH_TEMPLATE = "HTTP/1.1 200 OK\r\n\r\n";
    private static String OK_RESPONSE_TEMPLATE = "HTTP/1.1 200 OK\r\n"
            + "Content-type: application/json; charset=utf-8\r\n"
            + "Content-Length: %s\r\n\r\n";
    private static String BAD_REQUEST_TEMPLATE = "HTTP/1.1 400 Bad Request\r\n\r\n";

    private static String JSON_COMBACK_TEMPLATE = "{\n"
    		+ "   \"ComeBackInSeconds\": \"%s\"\n"
    		+ "}";
    
	private static Logger Logger = LoggerFactory.getLogger(Keeper.class);

    // used to efficiently implements the round-robin
	// spraying system, and the priorities
	private int nbJobs;
    /**
     * Source of the live jobs: jobKeepers and priorities are only ever rebuilt from this map by
     * initializeArrays, so the map and the arrays change together.
     */
    private Map<Long, JobKeeper> jobKeepersByJobId;
    private JobKeeper [] jobKeepers;
    /**
     * priorities[i] is how many consecutive tasks jobKeepers[i] hands out before the rotation
     * moves to the next job.
     */
    private int [] priorities;

    // pointers in jobKeepers array  
    int currentJob;
    /**
     * currentJob indexes jobKeepers; nbTaskGiven counts the tasks already given from that job in
     * its current turn.
     */
    int nbTaskGiven;

    private ByteBuffer comeBackInBuffer; // buffer used for answering ComeBackInSeconds requests
    private ByteBuffer HTTPErrorBuffer;
    private ByteBuffer OKResponseBuffer;

    /**
     * Creates the HTTPError buffer used everytime
     * a HTTP Error response is needed by the Context, and
     * initializes it.
     */
    private void createHTTPErrorBuffer() {
        HTTPErrorBuffer = CHARSET_ASCII.encode(BAD_REQUEST_TEMPLATE);
    }

    private void createOKResponseBuffer() {
        OKResponseBuffer = CHARSET_ASCII.encode(OK_RESPONSE_WITHOUT_CONTENT_LENGTH_TEMPLATE);
    }

    /**
     * Creates the comeBackInBuffer used every time
     * a ComeBackInSeconds message is needed by the Context
     */
    private void createComeBackInBuffer() {
        String body = String.format(JSON_COMBACK_TEMPLATE, Integer.toString(COMEBACKIN));
        ByteBuffer bodyBytes = CHARSET_UTF8.encode(body);

        // Content-Length is the UTF-8 byte count of the body, measured before the header is
        // encoded.
        String header = String.format(OK_RESPONSE_TEMPLATE, Integer.toString(bodyBytes.remaining()));
        ByteBuffer headerBytes = CHARSET_ASCII.encode(header);

        // The direct buffer's capacity is exactly header plus body, so a later clear() exposes the
        // complete response and nothing more.
        comeBackInBuffer = ByteBuffer.allocateDirect(bodyBytes.remaining() + headerBytes.remaining());
        comeBackInBuffer.put(headerBytes).put(bodyBytes);
    }

    private static Map<Long, JobKeeper> getMapByJobId(Collection<JobKeeper> jobKeepers) {
        Map<Long, JobKeeper> map = new HashMap<>();
        for (JobKeeper jobKeeper : jobKeepers) {
            long jobId = jobKeeper.getJobId();
            if (!map.containsKey(jobId)) {
                map.put(jobId, jobKeeper);
            } else {
                // A null map signals a duplicate job id, and the constructor turns it into an
                // IllegalStateException.
                return null;
            }
        }
        return map;
    }

    /**
     * declared constructor, <tt>jobKeepers</tt> must not
     * contain two elements with the same <tt>jobId</tt>.
     * @param jobKeepers not null, with all different <tt>jobId</tt>
     */
    private Keeper(Collection<JobKeeper> jobKeepers) {

        this.jobKeepersByJobId = getMapByJobId(jobKeepers);

        if (this.jobKeepersByJobId == null)
            throw new IllegalStateException("Trying to build a Keeper from "
                                + "a collection containing several JobKeepers for the same job.");

        initializeArrays();

        createComeBackInBuffer();
        createHTTPErrorBuffer();
        createOKResponseBuffer();
    }

    private void initializeArrays() {
        int i = 0;
        nbJobs = jobKeepersByJobId.size();

        jobKeepers = new JobKeeper[jobKeepersByJobId.size()];
        priorities = new int[nbJobs];
        
        // The array order follows the HashMap's key iteration order, which is unspecified, so a
        // job's place in the rotation is not tied to its id.
        for (Long jobId : jobKeepersByJobId.keySet()) {
            jobKeepers[i] = jobKeepersByJobId.get(jobId);
            priorities[i] = jobKeepers[i].getJobPriority();
            i++;
        }

        // Resetting both pointers keeps currentJob inside the rebuilt array after a removal, and
        // the rotation restarts at index 0.
        currentJob = 0;
        nbTaskGiven = 0;
    }
    
    public void remove(long jobId) {
        JobKeeper jobKeeper = jobKeepersByJobId.get(jobId);
        if (jobKeeper == null) {
            Logger.error("Trying to remove an already removed jobKeeper for jobID {}", jobId);
            return;
        }
        
        // The map entry goes first, so initializeArrays rebuilds the arrays without the closed
        // keeper.
        jobKeepersByJobId.remove(jobId);

        jobKeeper.close();
        initializeArrays();
    }

    public static Keeper fromDescriptionCollections(Collection<WorkerDescription> collection) {
    	Logger.info("Creating Keeper from {}", collection);
        Map<Long, WorkerDescription> map = new HashMap<>();

        for (WorkerDescription workerDescription : collection) {
            // Descriptions with priority 0 are dropped here and never get a JobKeeper, so they are
            // never scheduled.
            if (workerDescription.getJobPriority() == 0)
                continue;

            long jobId = workerDescription.getJobId();
            if (!map.containsKey(jobId)) {
                map.put(jobId, workerDescription);
            } else {
            	Logger.error("The WorkerDescription collection contains two WorkerDescription for the jobID {}", jobId);
                // Duplicate job ids make the whole build return null rather than keep one of the
                // descriptions.
                return null;
            }
        }

        Set<JobKeeper> set = new HashSet<>();

        for (WorkerDescription workerDescription : map.values()) {
            set.add(new JobKeeper(workerDescription));
        }

        return new Keeper(set);
    }
    
    public boolean updateWith(Collection<WorkerDescription> collection) {
    	return false;
    }
    
    public boolean fillWithTask(ByteBuffer buffer) {
        // With no jobs left, the cached response is rewound with clear() and copied only if it
        // fits whole; false means nothing was written.
        if (nbJobs == 0) {
            comeBackInBuffer.clear();
            if (comeBackInBuffer.remaining() <= buffer.remaining()) {
                buffer.put(comeBackInBuffer);
                return true;
            }
            return false;
        }
        
        // Weighted round-robin: with priorities {2, 1}, successful calls first serve job 0 twice.
        // nbTaskGiven then reaches 2, so the index moves to job 1, which serves one task before 1
        // >= 1 sends the rotation back to job 0.
        if (nbTaskGiven >= priorities[currentJob]) {
            currentJob = (currentJob + 1) % nbJobs;
            nbTaskGiven = 0;
        }

        // nbTaskGiven grows only when the JobKeeper actually wrote a task, so a failed fill leaves
        // the same job current for the next call.
        if (jobKeepers[currentJob].fillWithTask(buffer)) {
            nbTaskGiven++;
            return true;
        }

        return false;
    }
    
    public void submitAnswer(long jobId, int taskNumber, ByteBuffer buffer) {
    	Logger.info("Submitting answer to task {} for job {}.", taskNumber, jobId);
        JobKeeper jobKeeper = jobKeepersByJobId.get(jobId);
        
        // Answers for removed or unknown jobs are logged and dropped.
        if (jobKeeper == null) {
        	Logger.info("Job {} is no longer handled by server. Ignoring answer.", jobId);
            return;
        }
        
        // A true result is treated as job completion: the keeper is closed and removed, which also
        // resets the rotation.
        if (jobKeeper.submitAnswer(taskNumber, buffer)) {
        	Logger.info("Job {} is finished.", jobId);
            remove(jobId);
        }
    }

    public boolean fillWithHTTPError(ByteBuffer outBuffer) {
        // clear() rewinds the shared buffer so the full response is copied again on each call;
        // outBuffer is left untouched when it has too little room.
        HTTPErrorBuffer.clear();
        if (outBuffer.remaining() >= HTTPErrorBuffer.remaining()) {
            outBuffer.put(HTTPErrorBuffer);
            return true;
        }
        return false;
    }

    public boolean fillWithOKResponse(ByteBuffer outBuffer) {
        // Follows the same pattern as fillWithHTTPError, writing a bare 200 status line with no
        // headers.
        OKResponseBuffer.clear();
        if (outBuffer.remaining() >= OKResponseBuffer.remaining()) {
            outBuffer.put(OKResponseBuffer);
            return true;
        }
        return false;
    }

}
