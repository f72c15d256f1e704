/*
 * Mutable bean grouping one speed test result: ping, download and upload figures, ISP name and
 * server details. Setters store references without copying or checks, so every field stays null
 * until assigned.
 */
package fr.sollafen.speedtest;

public class OfficialSpeedTestResultsModel
{

    private OfficialSpeedTestPing ping;
    /**
     * Download and upload share OfficialSpeedTestDlOrUlModel, so each carries its own bandwidth,
     * bytes, elapsed and latency.
     */
    private OfficialSpeedTestDlOrUlModel download;
    private OfficialSpeedTestDlOrUlModel upload;
    private String isp;
    private OfficialSpeedTestServer server;

    public OfficialSpeedTestPing getPing() {
        return ping;
    }

    public void setPing(OfficialSpeedTestPing ping) {
        this.ping = ping;
    }

    public OfficialSpeedTestDlOrUlModel getDownload() {
        return download;
    }

    public void setDownload(OfficialSpeedTestDlOrUlModel download) {
        this.download = download;
    }

    public OfficialSpeedTestDlOrUlModel getUpload() {
        return upload;
    }

    public void setUpload(OfficialSpeedTestDlOrUlModel upload) {
        this.upload = upload;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public OfficialSpeedTestServer getServer() {
        return server;
    }

    public void setServer(OfficialSpeedTestServer server) {
        this.server = server;
    }

}
