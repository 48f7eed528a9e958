/*
 * Holds a sampling interval and a time range; samples() turns the range into slot start times
 * aligned to multiples of the interval.
 */
package com.ah.nms.worker.report.rowup.migration;

public class TimeSample {

    long sample;
    long begin;
    long end;

    public TimeSample(long sample, long begin, long end) {
        super();
        this.sample = sample;
        this.begin = begin;
        this.end = end;
    }

    public long getSample() {
        return sample;
    }

    public void setSample(long sample) {
        this.sample = sample;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * 按照间隔sample,将时间间隔分段
     * 
     * @return long[] 每段的起始时间
     *    参数： sample=60*60*1000; begin = 10:30; end = 18:45 分段起始为：
     *    10:00, 11:00, ....... 17:00
     */
    long[] samples() {
        // Integer division truncates, so begin drops to a multiple of sample; a sample of zero
        // throws ArithmeticException.
        long beginBasicDownRe = begin / sample;
        long beginBasic = beginBasicDownRe * sample;
        long endBasicDownRe = end / sample;
        long endBasic = endBasicDownRe * sample;
        long count = endBasic - beginBasic;
        // The partial slot containing end is left out, so an end in begin's slot gives an empty
        // array. An end before that slot gives a negative size, and the array allocation throws.
        int size = (int) (count / sample);
        long[] timeSamples = new long[size];
        for (int index = 0; index < size; index++) {
            timeSamples[index] = beginBasic + sample * index;
        }
        return timeSamples;
    }
}
