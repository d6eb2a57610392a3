/*
 * Holds the fixed metadata of one job: its id, worker version, description, task count, the jar
 * URL and class name of its worker, and a priority. A description is built in one of two ways.
 * fromURL loads the worker class through WorkerFactory and asks it for its metadata. fromJSONFile
 * parses each JSON object token by token into a string map, which fromMap then validates. Each
 * factory method logs the problem and returns null on bad input, and a JSON file is rejected whole
 * at its first error.
 */
package upem.jarret.worker;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerDescription {
    private static final Logger Logger = LoggerFactory.getLogger(WorkerDescription.class);

    private final VersionNumber wokerVersion;
    private final long jobId;
    /**
     * A short description of the work to process as,  for instance, "Sum of the factors for x"
     */
    private final String jobDescription;
    /**
     * URL of the jar containing the worker class
     */
    private final String workerURL;
    private final String workerClassName;
    private final int jobTaskNumber;
    private final int jobPriority;

    public int getJobTaskNumber() {
        return jobTaskNumber;
    }

    public VersionNumber getWokerVersion() {
        return wokerVersion;
    }

    public long getJobId() {
        return jobId;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public String getWorkerURL() {
        return workerURL;
    }

    public String getWorkerClassName() {
        return workerClassName;
    }

    public int getJobPriority() {
        return jobPriority;
    }

    public WorkerDescription(long jobId, VersionNumber wokerVersion, String jobDescription, int jobTaskNumber, String workerURL, String workerClassName, int jobPriority) {
        this.jobId = jobId;
        this.wokerVersion = wokerVersion;
        this.jobDescription = jobDescription;
        this.jobTaskNumber = jobTaskNumber;
        this.workerURL = workerURL;
        this.workerClassName = workerClassName;
        this.jobPriority = jobPriority;
    }

    /**
     * Copies the job id, version, task count and description that the loaded worker reports; the
     * priority is not asked of the worker but taken from the argument. Returns null if the class
     * cannot be loaded or its version string fails VersionNumber.fromString.
     */
    public static WorkerDescription fromURL(String url, String classname, int jobPriority) {
        Worker worker = WorkerFactory.getWorker(url, classname);
        if (worker == null) {
            Logger.error("Failed to create a worker from \"{}\" and class \"{}\"", url, classname);
            return null;
        }
        long jobId = worker.getJobId();
        VersionNumber version = VersionNumber.fromString(worker.getVersion());
        if (version == null) {
            Logger.error("Invalid version number extracted from \"{}\" and class \"{}\"", url, classname);
            return null;
        }
        int numberOfTasks = worker.getNumberOfTasks();
        String jobDescription = worker.getJobDescription();
        return new WorkerDescription(jobId, version, jobDescription, numberOfTasks, url, classname, jobPriority);
    }

    /**
     * jobPriority takes no part in equality or hashing, so two descriptions that differ only in
     * priority are equal and a HashSet keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkerDescription that = (WorkerDescription) o;

        if (jobId != that.jobId) return false;
        if (jobTaskNumber != that.jobTaskNumber) return false;
        if (!workerClassName.equals(that.workerClassName)) return false;
        if (!jobDescription.equals(that.jobDescription)) return false;
        if (!workerURL.equals(that.workerURL)) return false;
        if (!wokerVersion.equals(that.wokerVersion)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = wokerVersion.hashCode();
        result = 31 * result + (int) (jobId ^ (jobId >>> 32));
        result = 31 * result + jobDescription.hashCode();
        result = 31 * result + workerURL.hashCode();
        result = 31 * result + workerClassName.hashCode();
        result = 31 * result + jobTaskNumber;
        return result;
    }

    /**
     * The exact field names a JSON description must carry. The set form serves both the per-field
     * check in parseOneDescription and the completeness check in fromMap.
     */
    public static final String[] JSON_WORKERDESCRIPTION_KEY_ARRAY = {"JobId", "WorkerURL", "WorkerClassName", "WorkerVersionNumber", "JobPriority", "JobTaskNumber", "JobDescription"};
    public static final Set<String> JSON_WORKDESCRIPTION_KEY_SET = new HashSet<String>(Arrays.asList(JSON_WORKERDESCRIPTION_KEY_ARRAY));

    public static final WorkerDescription fromMap(Map<String, String> map) {
        // The key sets must be equal, so a map that lacks a key or holds an extra one is rejected
        // before any value is parsed.
        if (!map.keySet().equals(JSON_WORKDESCRIPTION_KEY_SET)) {
            Logger.error("The fields are missing");
            return null;
        }
        // JobId is a Long
        String jobIdString = map.get("JobId");
        long jobId;
        try {
            jobId = Long.parseLong(jobIdString);
        } catch (NumberFormatException e) {
            Logger.error("The field JobId '{}' cannot be converted to Long", jobIdString);
            return null;
        }

        // String
        String workerURL = map.get("WorkerURL");
        String workerClassName = map.get("WorkerClassName");
        String workerVersionNumberString = map.get("WorkerVersionNumber");
        String jobDescription = map.get("JobDescription");

        // Uses the rules of VersionNumber.fromString, so "3" is accepted as version 3.0.
        VersionNumber workerVersionNumber = VersionNumber.fromString(workerVersionNumberString);
        if (workerVersionNumber == null) {
            Logger.error("The field WorkerVersionNumber \'{}\' is not a valid version number", workerVersionNumberString);
            return null;
        }

        // Priority is a non-negative Int
        String jobPriorityString = map.get("JobPriority");
        int jobPriority;
        try {
            jobPriority = Integer.parseInt(jobPriorityString);
            if (jobPriority < 0) {
                Logger.error("The field JobPriority \'{}\' must be >=0", jobPriorityString);
                return null;
            }
        } catch (NumberFormatException e) {
            Logger.error("The field JobPriority \'{}\' cannot be converted to Int", jobPriorityString);
            return null;
        }

        // JobTaskNumber is an Int
        String jobTaskNumberString = map.get("JobTaskNumber");
        int jobTaskNumber;
        try {
            // Unlike JobPriority, no range check is made here, so any value Integer.parseInt
            // accepts is kept.
            jobTaskNumber = Integer.parseInt(jobTaskNumberString);
        } catch (NumberFormatException e) {
            Logger.error("The field JobTaskNumber \'{}\' cannot be converted to Int", jobTaskNumberString);
            return null;
        }
        return new WorkerDescription(jobId, workerVersionNumber, jobDescription, jobTaskNumber, workerURL, workerClassName, jobPriority);
    }

    /**
     * Reads the field/value pairs of one JSON object whose START_OBJECT the caller has already
     * consumed and stops at its END_OBJECT, which leaves the parser ready for the next object.
     * Each value must be a JSON string: "JobId": "12" is accepted, while "JobId": 12 arrives as
     * VALUE_NUMBER_INT and is rejected. Unknown or repeated names fail here at once; missing names
     * are left for fromMap to catch.
     */
    private static WorkerDescription parseOneDescription(JsonParser jParser) throws IOException {
        Map<String, String> map = new HashMap<>();
        try {
            while (true) {
                // expecting a fieldname
                JsonToken token = jParser.nextToken();
                if (token == null) {
                    Logger.error("JSON parse error at {} : file ended while parsing a JSON Object", jParser.getCurrentLocation());
                    return null; // line false
                }
                // An empty object reaches this at once and yields an empty map, which fromMap then
                // rejects.
                if (token == JsonToken.END_OBJECT) {
                    break; // end of the map
                }
                // token is supposed to be FIELD_NAME : fieldname
                String fieldName = jParser.getCurrentName();
                if (fieldName == null) {
                    Logger.error("JSON parse error at {} : was expecting a FIELDNAME", jParser.getCurrentLocation());
                    return null; // line false
                }

                if (!JSON_WORKDESCRIPTION_KEY_SET.contains(fieldName)) {
                    Logger.error("JSON parse error at {} : unknown field \'{}\'", jParser.getCurrentLocation(), fieldName);
                    return null; // line false
                }
                // Values are stored only from string tokens, so a present key means the name was
                // already seen in this object.
                if (map.get(fieldName) != null) {
                    Logger.error("JSON parse error at {} : field \'{}\' is specificied twice", jParser.getCurrentLocation(), fieldName);
                    return null; // line false
                }

                // expecting a string which is the value
                JsonToken nextToken = jParser.nextToken();
                if (nextToken == null) {
                    Logger.error("JSON parse error at {} : file ended while parsing a JSON Object", jParser.getCurrentLocation());
                    return null; // line false
                }
                if (nextToken != JsonToken.VALUE_STRING) {
                    Logger.error("JSON parse error at {} : the value of field \'{}\' should be a STRING but is a {}", jParser.getCurrentLocation(), fieldName, nextToken);
                    return null; // line false
                }
                map.put(fieldName, jParser.getText());
            }
        } catch (JsonParseException e) {
            Logger.error("JSON parse error at {} : {}", jParser.getCurrentLocation(), e);
            return null; // line false
        }
        return fromMap(map);
    }

    @Override
    public String toString() {
        return "WorkerDescription{" +
                "wokerVersion=" + wokerVersion +
                ", jobId=" + jobId +
                ", jobDescription='" + jobDescription + '\'' +
                ", workerURL='" + workerURL + '\'' +
                ", workerClassName='" + workerClassName + '\'' +
                ", jobTaskNumber=" + jobTaskNumber +
                ", jobPriority=" + jobPriority +
                '}';
    }

    /**
     * Expects a sequence of top-level JSON objects, not an array. A file "{...}{...}" is read one
     * object at a time, while a leading "[" is a START_ARRAY and fails. An empty file yields an
     * empty set. A bad object or a repeated JobId makes the whole call return null and drops the
     * objects already read; the parser is closed on each of these returns.
     */
    public static Set<WorkerDescription> fromJSONFile(File file) throws IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = jfactory.createJsonParser(file);
        Set<WorkerDescription> set = new HashSet<>();
        Set<Long> setJobId = new HashSet<>();
        while (true) {
            //expecting a start_object token
            JsonToken token = jParser.nextToken();
            if (token == null) {
                jParser.close();
                return set; // end of the file
            }
            if (token != JsonToken.START_OBJECT) {
                Logger.error("JSON parse error at {} in file  {} : was expecting START_OBJECT", jParser.getCurrentLocation(), file);
                jParser.close();
                return null; // line false
            }
            WorkerDescription workerDescription = parseOneDescription(jParser);
            if (workerDescription == null) {
                jParser.close();
                return null; // error in the current object
            }
            Long jobId = workerDescription.getJobId();
            // Checked apart from the result set because equality covers more than the id: two
            // objects with the same JobId but different URLs would both fit in the set.
            if (setJobId.contains(jobId)) {
                Logger.error("File contains two descriptions for JobId {}", jobId);
                jParser.close();
                return null;
            }
            set.add(workerDescription);
            setJobId.add(jobId);
        }
    }
}
