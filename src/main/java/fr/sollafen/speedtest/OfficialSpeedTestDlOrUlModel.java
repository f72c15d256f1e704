/*
 * Mutable bean for one transfer phase of a speed test result. It holds bandwidth, byte count and
 * elapsed figures as longs, plus a nested latency model. OfficialSpeedTestResultsModel uses it for
 * both download and upload, and latency stays null until set.
 */
package fr.sollafen.speedtest;

public class OfficialSpeedTestDlOrUlModel
{

    private long bandwidth;
    private long bytes;
    private long elapsed;
    private OfficialSpeedTestLatencyModel latency;

    public long getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(long bandwidth) {
        this.bandwidth = bandwidth;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public OfficialSpeedTestLatencyModel getLatency() {
        return latency;
    }

    public void setLatency(OfficialSpeedTestLatencyModel latency) {
        this.latency = latency;
    }

}
