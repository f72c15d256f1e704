/*
 * Reports the result of a one-shot multiview reconfiguration through an HSCallBack. run registers
 * a BMDClient listener, calls connect and then polls the connected flag; the listener's connected
 * callback sends every window change before setting that flag. After the wait the listener is
 * removed, the client is stopped, and onSuccess or onFail is called depending on onError alone.
 * The finished, onError and connected flags are shared between run and the listener callbacks, and
 * a single response object collects the failure reason from both.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Cette tache se connecte à l'ATEM et reconfigure les entrées du multiview opérateur
 */
public class MultiViewChange implements Runnable {

    private HSCallBack<HSCallBackResponseBase> _callback;
    private BMDClient _client;

    private boolean started = false;
    private boolean finished = false;
    private boolean onError = false;
    private boolean unlocked = true;
    private boolean connected = false;
    private boolean cancelBeforeStartIsAsked = false;


    /**
     * Host and port come from the atem.host and atem.port system properties; the task runs on its
     * own thread, both terminal callbacks end the JVM with System.exit(0), and the 20 s sleep
     * keeps main waiting meanwhile. A non-numeric atem.port throws NumberFormatException before
     * the try block.
     */
    public static void main(String[] args) {
        String _ip = System.getProperty("atem.host", "192.168.10.2");
        int _port = Integer.parseInt(System.getProperty("atem.port", "9910"));
        try {
            MultiViewChange run = new MultiViewChange(_ip, _port, new HSCallBack<HSCallBackResponseBase>() {
                @Override
                public void onSuccess(HSCallBackResponseBase response) {
                    System.out.println("############ Success " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onFail(HSCallBackResponseBase response) {
                    System.out.println("############ FAIL " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onProgress(HSCallBackResponseBase response) {
                    System.out.println("Progress " + response.getProgress());
                }

                @Override
                public void onStart(HSCallBackResponseBase response) {
                    System.out.println("############ Task Start");
                }
            });
            Thread t = new Thread(run);
            t.start();

            Thread.sleep(20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the BMDClient constructor is called here, so the declared SocketException and
     * UnknownHostException come from it; run stops this client at its end.
     */
    public MultiViewChange(String ip, int port, HSCallBack<HSCallBackResponseBase> callback)
            throws SocketException, UnknownHostException {
        this._client = new BMDClient(ip, port, null);
        this._callback = callback;
    }

    /**
     * L'exécution
     */
    public void run() {
        // Shared with the listener callbacks, which set failure reasons on it before it reaches
        // onSuccess or onFail.
        final HSCallBackResponseBase response = new HSCallBackResponseBase(this);

        _callback.onStart(response);

        // MV_OPERATOR selects multiview 1; window 9 is set to Auxilary_1.
        final int
            MV_OPERATOR         = 1,
            CORRESPONDING_AUX_COMMISSAIRE = BMDStatic.VideoSrc.Auxilary_1
            ;


        BMDClient.BMDListener bl = new BMDClient.BMDListener() {

            @Override
            public void connected(BMDClient client) {
                System.out.println("Socket connecté");

                try {

                    // Windows 2 to 9 are reassigned and window 1 is left as it is; the first
                    // IOException skips the remaining calls, though connected is still set
                    // afterwards so run stops waiting.
                    client.changeMultiViewInput(MV_OPERATOR, 2, BMDStatic.VideoSrc.Input_2);
                    client.changeMultiViewInput(MV_OPERATOR, 3, BMDStatic.VideoSrc.Input_3);
                    client.changeMultiViewInput(MV_OPERATOR, 4, BMDStatic.VideoSrc.Input_4);

                    client.changeMultiViewInput(MV_OPERATOR, 5, BMDStatic.VideoSrc.ME_1_Prog);

                    client.changeMultiViewInput(MV_OPERATOR, 6, BMDStatic.VideoSrc.Input_5);
                    client.changeMultiViewInput(MV_OPERATOR, 7, BMDStatic.VideoSrc.Input_6);

                    client.changeMultiViewInput(MV_OPERATOR, 8, BMDStatic.VideoSrc.Super_Source);

                    client.changeMultiViewInput(MV_OPERATOR, 9, CORRESPONDING_AUX_COMMISSAIRE);
                } catch (IOException e) {
                    e.printStackTrace();
                    response.setFailReason(Tools.exceptionToString(e));
                    MultiViewChange.this.onError = true;
                }
                // only once the cells are sent: the task then stops the client
                MultiViewChange.this.connected = true;
            }

            @Override
            public void disconnected(BMDClient client) {
                System.out.println("Fin du socket");

                // Aie la socket a été brutalement fermée
                if(!MultiViewChange.this.finished) {
                    // Reached when the socket closes before transfertFinished or transfertError
                    // set finished; any later close is treated as normal.
                    response.setFailReason("L'ATEM à été déconnecté durant le transfert");
                    MultiViewChange.this.onError = true;
                }

                MultiViewChange.this.finished = true;
            }

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {
                System.out.println("Fin des actions");
                // Setting finished here makes a following disconnect count as normal rather than
                // as a failure.
                MultiViewChange.this.finished = true;
            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {
                // Sets both onError and finished, so the disconnect that may follow keeps this
                // reason instead of overwriting it.
                response.setFailReason("L'ATEM à renvoyé une erreur pendant le transfert");
                System.out.println("Erreur");
                MultiViewChange.this.onError = true;
                MultiViewChange.this.finished = true;
            }
        };

        // The listener is added before connect so the connected callback cannot be missed.
        _client.addEventListener(bl);
        _client.connect();

        // Attendre la connexion (10 s au plus)
        try {
            // 1000 iterations of a 10 ms sleep wait about 10 s at least; the loop waits only for
            // connected, and since the listener is removed right after, transfer events arriving
            // later do not change the outcome.
            int timeout = 1000;
            while((timeout>0)&&!connected) {

                timeout--;
                Thread.sleep(10);
            }
            // If connected stayed false but a callback already set onError, that callback's reason
            // is kept instead of the timeout message.
            if (!connected && !onError) {
                onError = true;
                response.setFailReason("L'ATEM n'a pas répondu");
            }
        } catch (InterruptedException e) {
            // An interrupt counts as a failure, with the exception text as the reason.
            onError = true;
            response.setFailReason(Tools.exceptionToString(e));
            e.printStackTrace();
        } finally {

            // Runs on every path, so the listener is removed and the client stopped whether the
            // wait succeeded, timed out or was interrupted.
            _client.remEventListener(bl);
            _client.stop();
            _client.stopAllExecutorService();
        }

        // Only onError decides the outcome; finished is not checked.
        if(!onError)
            _callback.onSuccess(response);
        else
            _callback.onFail(response);

        System.out.println("Fin du thread");
    }


    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isOnError() {
        return onError;
    }

    public void setOnError(boolean onError) {
        this.onError = onError;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isCancelBeforeStartIsAsked() {
        return cancelBeforeStartIsAsked;
    }

    public void cancelBeforeUploadIsAsked() {
        cancelBeforeStartIsAsked = true;
    }

}
