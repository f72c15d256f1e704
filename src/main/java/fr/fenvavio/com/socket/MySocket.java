package fr.fenvavio.com.socket;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket de base
 *
 */
public abstract class MySocket
{

  private static final Logger _log = LoggerFactory.getLogger(MySocket.class);

  /**
   * Classes acceptees a la lecture d'un objet : celles du projet, des messages NDS et de java.base
   */
  static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter("fr.fenvavio.**;org.snmp4j.smi.*;java.base/*;!*");

  /**
   * Socket de l'objet
   */
  protected Socket _socket;

  /**
   * BufferedReader
   */
  protected BufferedReader m_bufferedreader;

  /**
   * BufferedWriter
   */
  protected BufferedWriter m_bufferedwriter;

  /**
   * InputStream
   */
  protected InputStream m_inputstream;

  /**
   * OutputStream
   */
  protected OutputStream m_outputstream;

  /**
   * Verification d'inclusion du retour a la ligne
   */
  public boolean _checkNewLine = true;
  
  
  /**
   * Nom du thread détenant le verrou
   */
  private String _actualLockThreadName = "";
  
  
  private boolean _compressionEnabled = false;
  

  /**
   * Fonction de finalisation
   *
   * @throws Throwable
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      close();
    }
    finally
    {
      super.finalize();
    }
  }
  
  
  public void enableCompression(boolean compress)
  {
    _compressionEnabled = compress;
  }

  private ReentrantLock mutex = new ReentrantLock();

  public void lock() throws SocketException
  {
    synchronized (mutex)
    {
      try
      {
        if (!mutex.tryLock(10, TimeUnit.SECONDS))
        {
          throw new SocketException(MessageFormat.format("Unable to lock socket, Current locking thread : {0}",_actualLockThreadName));
        }
        else
        {
          _actualLockThreadName = Thread.currentThread().getName();
        }

      }
      catch (InterruptedException e)
      {
        throw new SocketException("Lock socket fail");
      }
    }
  }

  public void unlock()
  {
    // Not synchronized on the monitor: a waiting lock() holds it while trying the lock
    mutex.unlock();
  }

  /**
   * Vérifie que le socket est prêt au transfert
   *
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  private void checkSocket() throws IOException
  {
    if (_socket == null)
    {
      throw new IOException("Socket is null !");
    }
    else if (_socket.isConnected() && !_socket.isClosed())
    {
      return;
    }
    else
    {
      throw new IOException("Socket is not connected !");
    }
  }

  /**
   * Ferme le socket
   *
   * @return boolean true si la fermeture à réussi, false si elle a echoué
   */
  public boolean close()
  {
    boolean retour = false;

    if (_socket != null && !_socket.isClosed())
    {
      try
      {
        if (m_bufferedwriter != null)
        {
          m_bufferedwriter.close();
        }
        m_bufferedwriter = null;
      }
      catch (Exception e)
      {
        _log.error("Network", e);
      }
      try
      {
        if (m_bufferedreader != null)
        {
          m_bufferedreader.close();
        }
        m_bufferedreader = null;
      }
      catch (Exception e)
      {
        _log.error("Network", e);
      }
      try
      {
        if (m_inputstream != null)
        {
          m_inputstream.close();
        }
        m_inputstream = null;
      }
      catch (Exception e)
      {
        _log.error("Network", e);
      }
      try
      {
        if (m_outputstream != null)
        {
          m_outputstream.close();
        }
        m_outputstream = null;
      }
      catch (Exception e)
      {
        _log.error("Network", e);
      }
      try
      {
        if (_socket != null)
        {
          _socket.close();
        }

      }
      catch (Exception e)
      {
        _log.error("Network", e);
      }
      


      if (_socket.isClosed())
      {
        retour = true;
      }
    }
    else
    {
      retour = true;
    }
    return retour;
  }

  /**
   * Retourne la première adresse Mac de la machine
   *
   * @return String adresse Mac
   */
  public String getMac()
  {
    String[] retour = getAllMac().split(" ");
    if (retour.length >= 1)
    {
      return retour[0];
    }
    return "";
  }

  public String getAllMac()
  {
    StringBuilder retour = new StringBuilder();

    byte[] mac = null;
    try
    {
      Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
      while (nis.hasMoreElements())
      {
        NetworkInterface ni = nis.nextElement();

        StringBuilder sMac = new StringBuilder();
        mac = ni.getHardwareAddress();
        if (mac != null)
        {
          for (int i = 0; i < mac.length; i++)
          {
            sMac.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
          }
        }

        if (sMac.length() != 0)
        {
          retour.append(sMac);
          if (nis.hasMoreElements())
          {
            retour.append(' ');
          }
        }

      }
    }
    catch (IOException e)
    {
      retour = null;
    }

    return retour.toString();
  }

  /**
   * Retourne l'adresse ip du client connecté au socket
   *
   * @return String adresse ip du client connecté au socket
   */
  public String getClientIP()
  {
    InetAddress address = _socket.getInetAddress();
    return address.getHostAddress();
  }

  /**
   * Retourne l'adresse IP Local
   *
   * @return String adresse IP Local
   */
  public String getLocalIP()
  {
    InetAddress address = _socket.getLocalAddress();
    return address.getHostAddress();
  }

  /**
   * Retourne le nom de la machine sur la quelle est exécuté le programme
   *
   * @return String nom de la machine
   */
  public String getHostname()
  {
    InetAddress address = null;
    try
    {
      address = InetAddress.getLocalHost();
    }
    catch (UnknownHostException e)
    {
      _log.debug("Network", e);
    }
    return address.getHostName();
  }

  /**
   * Retourne l'objet InetAddress du socket
   *
   * @return InetAddress Objet INetAddress du socket
   */
  public InetAddress getInetAddress()
  {
    return _socket.getInetAddress();
  }

  /**
   * Retourne le port sur le quelle est bind le socket
   *
   * @return int Port sur le quelle est bind le socket
   */
  public int getLocalPort()
  {
    return _socket.getLocalPort();
  }

  /**
   * Retourne le port du socket
   *
   * @return int Port du socket
   */
  public int getPort()
  {
    return _socket.getPort();
  }

  /**
   * Retourne si le buffer est vide
   *
   * @return Retour True si le buffer ne contient pas de données en attente de
   * lecture, false sinon
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  public boolean isBufferEmpty() throws IOException, SocketException
  {
    checkSocket();
    return (m_bufferedreader.ready() ? false : true);
  }

  /**
   * Lecture du socket
   *
   * @return String Ligne en attente de lecture
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  public String read() throws IOException, SocketException
  {
    if (_compressionEnabled)
    return readAndInflate();
    else
      return readPlainText();
    
  }
  

  /**
   * Lecture du socket
   *
   * @param timeout
   * @return String Ligne en attente de lecture
   * @throws java.io.IOException
   * @throws java.net.SocketTimeoutException{@link SocketTimeoutException }
   */
  public String read(int timeout) throws IOException, SocketTimeoutException, SocketException
  {
    checkSocket();
    String retour = null;
 
    int temp = _socket.getSoTimeout();
    _socket.setSoTimeout(timeout);
    try
    {
      retour = read();
    }
    finally
    {
      _socket.setSoTimeout(temp);
    }

    return retour;
  }

  /**
   * Lecture d'un objet
   * 
   * @return Object
   * @throws java.io.IOException
   * @throws java.lang.ClassNotFoundException
   */
  public Object readObject() throws IOException, ClassNotFoundException
  {
    ObjectInputStream ois = new ObjectInputStream(m_inputstream);
    ois.setObjectInputFilter(OBJECT_FILTER);
    return ois.readObject();
  }
  
  private String readPlainText() throws IOException, SocketException
  {
    checkSocket();
    return (m_bufferedreader.readLine());
  }

  private String readAndInflate(int MTU) throws IOException
  {
    checkSocket();
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    Inflater decompresser = new Inflater();
    // tampon d'un octet : rien n'est lu au-dela du message compresse
    InflaterInputStream zis = new InflaterInputStream(m_inputstream, decompresser, 1);
    int byteReaded = 0;
    try
    {
      do
      {
        byte[] by = new byte[MTU];
        byteReaded = zis.read(by);

        if (byteReaded > 0)
        {
          result.write(by, 0, byteReaded);
        }
      } while (zis.available() == 1);
      // 0 = EOF, 1 = données encore disponibles
    }
    finally
    {
      decompresser.end();
    }

    return result.toString("UTF-8");
  }

  private String readAndInflate() throws IOException
  {
    return readAndInflate(16384);
  }

  public void receiveFile(String path, int filesize) throws IOException
  {
    receiveFile(path, filesize, null);
  }

  public void receiveFile(String path, int filesize, PropertyChangeSupport listener) throws IOException
  {
    _log.debug("|==> Receive {} ({} bytes)", path, filesize);
    checkSocket();
    long current4Percent = 0;
    byte[] mybytearray = new byte[1024];
    FileOutputStream fos = new FileOutputStream(path);
    BufferedOutputStream bos = new BufferedOutputStream(fos);

    Inflater decompresser = new Inflater();
    InflaterInputStream zis = new InflaterInputStream(m_inputstream, decompresser, 1);

    int bytesRead;
    int current = 0;

    bytesRead
            = zis.read(mybytearray, current, (mybytearray.length));

    try
    {

      while (bytesRead > -1)
      {

        bos.write(mybytearray, current, bytesRead);

        current = bytesRead;

        if (listener != null)
        {
          listener.firePropertyChange("transfertProgress", null, ((int) (current4Percent * 100l / filesize)));
        }

        bytesRead
                = zis.read(mybytearray, current, (mybytearray.length - current));

        if (bytesRead >= 0)
        {
          current4Percent += bytesRead;
        }
      }
      if (listener != null)
      {
        listener.firePropertyChange("transfertProgress", null, (100));
      }
      bos.flush();
      bos.close();
    }
    finally
    {
      if (listener != null)
      {
        listener.firePropertyChange("transfertEnded", null, null);
      }
      _log.debug("|==> Compressed   size : {}", decompresser.getTotalIn());
      _log.debug("|==> Uncompressed size : {}", decompresser.getTotalOut());

      decompresser.end();
    }
  }

  /**
   * Écriture sur le socket TCP
   *
   * @param value Ligne a écrire
   * @param enableCompression
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  public void write(String value, boolean enableCompression) throws IOException
  {
    boolean temp = _compressionEnabled;
    enableCompression(enableCompression);
    write(value);
    enableCompression(temp);
  }
  
  /**
   * Écriture sur le socket TCP
   *
   * @param value Ligne a écrire
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  public void write(String value) throws IOException
  {
    if (_compressionEnabled)
      writeAndDeflate(value);
    else
      writePlainText(value);
  }

  /**
   * Ecriture d'un objet
   * 
   * @param o Object a envoyé 
   * @throws java.io.IOException
   */
  public void write(Object o) throws IOException
  {
    ObjectOutputStream oos = new ObjectOutputStream(m_outputstream);
    oos.writeObject(o);
    oos.flush();
  }
  
  
  /**
   * Écriture sur le socket TCP
   *
   * @param value Ligne a écrire
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  private void writePlainText(String value) throws IOException
  {
    checkSocket();
    m_bufferedwriter.write(value);
    if (_checkNewLine && !value.endsWith("\n"))
    {
      m_bufferedwriter.newLine();
    }
    m_bufferedwriter.flush();
  }

  /**
   * Écriture d'un tableau de bytes sur le socket TCP
   *
   * @param value tableau de bytes a écrire
   * @return boolean true si l'écriture a réussi
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  public boolean write(byte[] value) throws IOException
  {
    checkSocket();
    boolean retour = false;

    int i = 0;
    while (i < value.length)
    {
      if (i < value.length - 1024)
      {
        m_outputstream.write(value, i, 1024);
        i += 1024;
      }
      else
      {
        m_outputstream.write(value, i, value.length - i);
        i += value.length - i;
      }
      m_outputstream.flush();
    }
    retour = true;
    return retour;
  }

  /**
   * Écriture sur le socket TCP
   *
   * @param value Ligne a écrire
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au
   * transfert
   */
  private void writeAndDeflate(String value) throws IOException, UnsupportedEncodingException
  {
    checkSocket();
    byte[] output = value.getBytes("UTF-8");
    DeflaterOutputStream dos = new DeflaterOutputStream(m_outputstream);
    dos.write(output);
    dos.finish();
  }

  /**
   * Envoi un fichier via le TCP
   *
   * @param file Fichier a envoyer
   * @throws IOException Lance une IOExecption si le socket n'est pas prêt au transfert
   * @throws UnsupportedEncodingException
   */
  
  public void sendFile(File file) throws IOException, UnsupportedEncodingException
  {
    checkSocket();
    DeflaterOutputStream dos = new DeflaterOutputStream(m_outputstream);
    byte[] mybytearray = new byte[(int) file.length()];
    FileInputStream fis = new FileInputStream(file);
    BufferedInputStream bis = new BufferedInputStream(fis);
    bis.read(mybytearray, 0, mybytearray.length);
    dos.write(mybytearray, 0, mybytearray.length);
    dos.finish();
    bis.close();
  }

  /**
   * Retourne la taille du fichier compressé
   *
   * @param imagePath
   * @return int Taille du fichier compressé
   */
  public int getSizeDeflateFile(String imagePath)
  {
    int retour = 0;
    try
    {
      File file = new File(imagePath);
      byte[] mybytearray = new byte[(int) file.length()];
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);
      bis.read(mybytearray, 0, mybytearray.length);
      byte[] array = new byte[2 * (int) file.length()];

      Deflater compresser = new Deflater();
      compresser.setInput(mybytearray);
      compresser.finish();
      retour = compresser.deflate(array);

      bis.close();

    }
    catch (Exception e)
    {
      _log.error("Deflate Size of file", e);
    }
    return retour;
  }

  /**
   * Retourne si le socket est connecté ou non
   *
   * @return boolean true si le socket est connecté, false sinon.
   */
  public boolean isConnected()
  {
    if (_socket != null)
    {
      return (_socket.isConnected() && !_socket.isInputShutdown() && !_socket.isOutputShutdown());
    }
    else
    {
      return false;
    }
  }

  /**
   * Retourne si le socket est fermé ou non
   *
   * @return boolean true si le socket est fermé, false sinon.
   */
  public boolean isClosed()
  {
    if (_socket != null)
    {
      return _socket.isClosed();
    }
    else
    {
      return false;
    }
  }

  /**
   * Retourne si le socket et bind ou non
   *
   * @return boolean true si le socket et bind, false sinon.
   */
  public boolean isBound()
  {
    if (_socket != null)
    {
      return _socket.isBound();
    }
    else
    {
      return false;
    }
  }

  /**
   * Retourne l'objet Socket du socket
   *
   * @return Socket Retourne l'objet Socket du socket
   */
  public Socket get_socket()
  {
    return _socket;
  }

  /**
   * Retourne l'objet BufferedReader du socket
   *
   * @return BufferedReader Retourne l'objet BufferedReader du socket
   */
  public BufferedReader getM_bufferedreader()
  {
    return m_bufferedreader;
  }

  /**
   * Retourne l'objet BufferedWriter du socket
   *
   * @return BufferedWriter Retourne l'objet BufferedWriter du socket
   */
  public BufferedWriter getM_bufferedwriter()
  {
    return m_bufferedwriter;
  }

  /**
   * Retourne l'objet InputStream du socket
   *
   * @return InputStream Retourne l'objet InputStream du socket
   */
  public InputStream getM_inputstream()
  {
    return m_inputstream;
  }

  /**
   * Retourne l'objet OutputStream du socket
   *
   * @return OutputStream Retourne l'objet OutputStream du socket
   */
  public OutputStream getM_outputstream()
  {
    return m_outputstream;
  }

}
