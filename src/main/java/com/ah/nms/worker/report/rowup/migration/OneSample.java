package com.ah.nms.worker.report.rowup.migration;

/**
 * A sample length in milliseconds with its granularity id (2 hour, 3 day, 4 week).
 */
public class OneSample {

	/**
	 * For an hour: sample 3600000 (60 * 60 * 1000) with sampleId 2.
	 */
	long sample;
	int sampleId;

	public OneSample(long sample, int sampleId) {
		this.sample = sample;
		this.sampleId = sampleId;
	}

	public long getSample() {
		return sample;
	}

	public int getSampleId() {
		return sampleId;
	}
}
