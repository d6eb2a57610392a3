/*
 * Stub worker: stands in for the outside worker jars that clients download from a task's
 * WorkerURL. The build packs it alone into target/sum-of-factors-worker.jar; it computes for real
 * the sum of the factors of the task number.
 */
package upem.jarret.stub;

import upem.jarret.worker.Worker;

public class SumOfFactorsWorker implements Worker {

	@Override
	public String compute(int task) {
		long sum = 0;
		for (int i = 1; i <= task; i++) {
			if (task % i == 0) {
				sum += i;
			}
		}
		return "{\"Sum\" : " + sum + "}";
	}

	@Override
	public long getJobId() {
		return 42;
	}

	@Override
	public int getNumberOfTasks() {
		return 20;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getJobDescription() {
		return "Sum of the factors for x";
	}
}
