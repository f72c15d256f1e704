/*
 * Uploads one still image to a video switcher over the network and reports the outcome through a
 * callback. run() first turns the image into switcher data plus an MD5 digest, then calls upload()
 * up to maxRetry times, calling reset() between failed attempts. Each attempt opens a fresh
 * client, waits for a media lock, sends the data from inside the lock listener, and polls boolean
 * flags that the client's listeners set on their own threads. Those flags, together with the
 * shared response object, are the state that ties the running thread to the callbacks.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Upload d'image vers un Atem (Black Magic Atem)
 */
public class UploadImageRunnable implements Runnable {

	
	/**
	 * Gets onStart once per attempt, then exactly one onSuccess or onFail when run() ends.
	 */
	private HSCallBack<HSCallBackResponseBase> _callback;
	private BMDClient _client;
	private BufferedImage _image;
	private String _ip;
	private int _port;
	/**
	 * Filled by prepareImage and sent together with _md5, so both must be set before any upload
	 * attempt.
	 */
	private byte[] _data;
	private byte[] _md5;
	/**
	 * Fixed store index 0, used for lock acquire, data send and unlock alike.
	 */
	private final int _storeId=0;
	private int _imageId;
	private int _transferId;
	/**
	 * Set when lock entry 0 is first granted, so within one attempt the data is sent at most once
	 * even if the lock map is put again.
	 */
	private boolean started=false;
	private boolean finished=false;
	private boolean onError=false;
	/**
	 * Cleared when sending starts and set back when lock entry 0 turns false; the finally block of
	 * upload() waits on it.
	 */
	private boolean unlocked=true;
	/**
	 * Checked only at the top of run(), so asking for cancel after that point has no effect.
	 */
	private boolean cancelBeforeStartIsAsked=false;
	private boolean connected=false;
	/**
	 * One response is shared by all attempts, so a fail reason written by an earlier attempt stays
	 * unless a later one overwrites it.
	 */
	private HSCallBackResponseBase response;
	
	/**
	 * Endless debug loop: each pass rereads args[0], uploads with the next transfer id (65402
	 * first, since id is incremented before use), waits up to 60 s for the thread, then pauses 2
	 * s.
	 */
	public static void main(String[] args) {
		//-- JUST FOR DEBUG PURPOSE --/
		String _ip=System.getProperty("atem.host", "192.168.10.2");
		int _port=Integer.parseInt(System.getProperty("atem.port", "9910"));
		String path=args[0];
		int id=65401;
		while (true) {
			try {
				id++;
				final int iid=id;
				final UploadImageRunnable runt = new UploadImageRunnable(_ip,_port,ImageIO.read(new File(path)),0,iid, new HSCallBack<HSCallBackResponseBase>() {
					@Override
					public void onSuccess(HSCallBackResponseBase response) {
						System.out.println(new Date()+" Success Upload "+iid);
						
					}
					
					@Override
					public void onFail(HSCallBackResponseBase response) {
						System.err.println(new Date()+" FAIL Upload "+iid+" - "+response.getFailReason());
						
					}
					
					@Override
					public void onProgress(HSCallBackResponseBase response) {

						
						
					}
					
					@Override
					public void onStart(HSCallBackResponseBase response) {
						System.out.println(new Date()+" Start Upload "+iid);
						
					}
				});
				Thread t = new Thread(runt);
				t.start();
				// The join only bounds the wait; a thread still running after 60 s is left alone
				// and the next upload starts anyway.
				t.join(60000);
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}

	/**
	 * Clears the per-attempt flags but not cancelBeforeStartIsAsked or the retry count; clearing
	 * started lets the next attempt's lock grant send the data again.
	 */
	private void reset () {
		started=false;
		finished=false;
		onError=false;
		unlocked=true;
		connected=false;
	}

	public UploadImageRunnable(String ip, int port, BufferedImage image, int imageId, int transferId, HSCallBack<HSCallBackResponseBase> callback) {
		_client=null;
		this._ip=ip;
		this._port=port;
		this._image=image;
		this._imageId=imageId;
		this._transferId=transferId;
		this._callback=callback;
		this.response = new HSCallBackResponseBase(this);
	}

	/**
	 * Returns true only if no exception occurred and both _data and _md5 are non-empty; run() then
	 * overwrites any exception text in response with its own message.
	 */
	private boolean prepareImage (HSCallBackResponseBase response) {
		boolean retour = true;
		try {
			_data=BMDStatic.prepImageForSwitcher(_image, 1920, 1080);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_data);
			_md5 = md.digest();
		} catch (Exception e) {
			e.printStackTrace();
			response.setFailReason(Tools.exceptionToString(e));
			retour=false;
		}
		
		if (retour && _data != null && _data.length>0 && _md5 != null && _md5.length>0)
			return true;
		else
			return false;
	}

	/**
	 * Returns true when neither a listener nor a timeout set onError; exceptions thrown while
	 * creating or connecting the client escape to run().
	 */
	private boolean upload() throws SocketException, UnknownHostException {
		// Called on every attempt, so a listener may see up to maxRetry starts.
		_callback.onStart(response);		
		response.setTaskTitle("Upload n°"+_transferId+" Image n°"+_imageId+" ("+new Date()+")");
		
		_client = new BMDClient(_ip, _port, null);
		
		ObservableConcurrentHashMap.OnEventListener<Integer, Boolean> oel = new ObservableConcurrentHashMap.OnEventListener<Integer, Boolean>() {
			@Override
			public void onRemove(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {	}
			@Override
			public void onPut(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {
					// Runs on whichever thread puts into the lock map. The first grant of entry 0
					// starts the send, and a send exception sets onError, which ends the wait loop
					// below.
					if (key == 0 && value && !started) {
						started=true;
						unlocked=false;
						try {
							_client.sendDataToSwitcher(_storeId, _imageId, _transferId, "Image "+_imageId, _data, _md5);
						} catch (Exception e) {
							 onError=true;
							e.printStackTrace();
						}
					}
					else
						if (key==0 && !value) {
							unlocked=true;
						}
				
			}
			@Override
			public void onClear(ObservableConcurrentHashMap<Integer, Boolean> map) {	}
		};
		
		BMDClient.BMDListener bl = new BMDClient.BMDListener () {

			@Override
			public void connected(BMDClient client) {
				UploadImageRunnable.this.connected=true;
			}

			@Override
			public void disconnected(BMDClient client) {
				// A disconnect counts as a failure only before the transfer has finished.
				if (!UploadImageRunnable.this.finished) {
					response.setFailReason("L'ATEM à été déconnecté durant le transfert");
					UploadImageRunnable.this.onError=true;
				}
			}

			@Override
			public void transfertFinished(int transfertId, BMDClient bmdClient) {
				// Only the event for this runnable's transfer id marks it finished.
				if (UploadImageRunnable.this._transferId == transfertId)
					UploadImageRunnable.this.finished=true;
				
			}

			@Override
			public void transfertError(int transfertId, BMDClient bmdClient) {
				response.setFailReason(" L'ATEM à renvoyé une erreur pendant le transfert");
				
				if (UploadImageRunnable.this._transferId == transfertId)
					UploadImageRunnable.this.onError=true;
				
			}
			
		};
		
		_client.addEventListener(bl);		
		_client.connect();		
		 try {
				// 200 polls of 10 ms give about 2 s.
				int timeout=200; // Timeout de 2s pour la connexion
				while (timeout>0 && !connected) {
					timeout--;
					Thread.sleep(10);
				}
				// The loop ran out without the connected flag being set; the exception is caught
				// below and turns into onError plus a fail reason.
				if (timeout ==0 && !connected)
					throw new Exception("Can't connect to ATEM - Timeout");
				
				// The listener is registered before the lock request so the grant is not missed.
				_client.getMediaLocks().addOnEventListener(oel);
				_client.aquireMediaLock(_storeId,_imageId);
				// 500 polls of 10 ms give about 5 s for the lock grant and the whole transfer
				// together.
				timeout=500; //Timeout max de 5s pour l'upload
				while (timeout>0 && !finished && !onError) { 
					timeout--;
					Thread.sleep(10);
				} 
				if (timeout==0) {
					onError=true;
					 response.setFailReason("Le délai d'attente à expiré - Lock = "+unlocked+" Timeout "+timeout+"s");
				}
					
			} catch (Exception e2) {
				onError=true;
				response.setFailReason(Tools.exceptionToString(e2));
				e2.printStackTrace();
			} finally {
				try {
					// Unlock is requested on every path, failed attempts included.
					_client.unlockMediaLock(_storeId);
					// Only after a successful transfer does it wait up to 400 × 10 ms = 4 s for
					// the unlock notification.
					if (!onError) {
						// Si tout c'est bien passé alors attendre l'unlock avant de fermer le protocole
						int timeout=400; // Timeout max après la fin du transfert pour débloquer. (x10ms)
						while (timeout>0 && !unlocked) {
							timeout--;
							Thread.sleep(10);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Teardown runs even on failure, so each retry builds a new client with no stale
				// listeners.
				_client.getMediaLocks().remOnEventListener(oel);
				_client.stop();
				_client.stopAllExecutorService();
				_client.remEventListener(bl);
				
			}
		 return !onError;
	}
	
	/**
	 * Not cleared by reset(), so calling run() again on the same instance continues from the
	 * previous count.
	 */
	private int retry=0;
	private int maxRetry=3;
	
	/**
	 * With maxRetry 3 and every attempt failing, it runs attempts 1, 2 and 3, sleeping 1.5 s after
	 * each one, including the last, and then calls onFail.
	 */
	@Override
	public void run() {		
		if (cancelBeforeStartIsAsked) {
			System.out.println("/!\\ TRANSFERT "+_transferId+" is CANCELLED /!\\");
			return;
		}
		
		if (!prepareImage(response)) {
			System.err.println("Error");
			response.setFailReason("Can't prepare image");
			_callback.onFail(response);
			return;
		}
		
		boolean result=false;
		while (retry < maxRetry&&!result) {
			retry++;
			try {
				// An exception from upload() leaves result false, so it counts as a failed
				// attempt.
				result = upload();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!result) {
				System.err.println("Retry image upload "+retry+"/"+maxRetry);
				reset();
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (result)
			_callback.onSuccess(response);
		else
			_callback.onFail(response);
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
		this.cancelBeforeStartIsAsked = true;
	}
	
	
}
