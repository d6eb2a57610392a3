package upem.jarret.worker;

/**
 * WorkerFactory creates implementations through a public no-argument constructor. getVersion must
 * return a string that VersionNumber.fromString accepts, or WorkerDescription.fromURL rejects the
 * worker.
 */
public interface Worker {
	/**
	 * Returns the result of the computation of a given task
	 *
	 * @param task The number of the task to process by the worker
	 * @return The result of the computation, or <code>null</code> if this method
	 * cannot process the task
	 */
	public String compute(int task);

	/**
	 * @return The jobId associated to the problem solved by the worker
	 */
	public long getJobId();

	/**
	 * @return The total number of tasks to perform to compute the solution to the
	 * problem handled by this class
	 */
	public int getNumberOfTasks();

	/**
	 * @return The version number of the problem solved by the worker
	 */
	public String getVersion();

	/**
	 * @return A short description of the problem solved by the worker
	 */
	public String getJobDescription();
}
