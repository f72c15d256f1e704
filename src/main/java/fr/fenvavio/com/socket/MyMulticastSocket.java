package fr.fenvavio.com.socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Socket multicast ou broadcast pour envoyé / recevoir des messages en UDP
 *
 */
public class MyMulticastSocket
{

  private MulticastSocket _socket;
  private InetAddress _group;
  private int _port;

  /**
   * Initialisation d'un socket multicast ( broadcast )
   * 
   * @param ip
   * @param port
   * @param timeout
   * @throws IOException 
   */
  public MyMulticastSocket(String ip, int port, int timeout) throws IOException
  {
    _port = port;
    _group = InetAddress.getByName(ip);
    _socket = new MulticastSocket(_port);
    _socket.setSoTimeout(timeout);
    _socket.joinGroup(_group);

  }

  /**
   * Envoie d'une chaine
   *
   * @param msg chaine a indeter dans le datagram
   * @throws IOException
   */
  public void send(String msg) throws IOException
  {
    byte[] data = msg.getBytes();
    DatagramPacket hi = new DatagramPacket(data, data.length, _group, _port);
    _socket.send(hi);
  }
  
  /**
   * Envoie d'un tableaux de bytes
   *
   * @param msg
   * @throws IOException
   */
  public void send(byte[] msg) throws IOException
  {
    DatagramPacket hi = new DatagramPacket(msg, msg.length, _group, _port);
    _socket.send(hi);
  }  

  /**
   * Envoie d'un objet
   *
   * @param object
   * @throws IOException
   */
  public void send(Object object) throws IOException
  {
    byte[] msg = serialize(object);
    send(msg);
  }
  
  /**
   * Reception d'une chaine
   *
   * @return la chaine recu dans le datagram
   * @throws IOException
   * @throws SocketTimeoutException
   */
  public String receive() throws IOException, SocketTimeoutException
  {
    byte[] buf = new byte[4096];
    DatagramPacket recv = new DatagramPacket(buf, buf.length);
    _socket.receive(recv);
    return new String(buf, 0, recv.getLength());
  }
  
  /**
   * Reception d'un tableaux de bytes
   *
   * @return tableaux de bytes recu dans le datagram
   * @throws IOException
   * @throws SocketTimeoutException
   */
  public byte[] receiveBytes() throws IOException, SocketTimeoutException
  {
    byte[] buf = new byte[4096];
    DatagramPacket recv = new DatagramPacket(buf, buf.length);
    _socket.receive(recv);
    return java.util.Arrays.copyOf(buf, recv.getLength());
  }

  /**
   * Reception d'un objet
   *
   * @return objet recu dans le datagram
   * @throws IOException
   * @throws SocketTimeoutException
   * @throws ClassNotFoundException
   */
  public Object receiveObject() throws IOException, SocketTimeoutException, ClassNotFoundException
  {
    return deserialize(receiveBytes());
  }  

  /**
   * Quitte le multicast
   * 
   * @throws IOException 
   */
  public void leave() throws IOException
  {
    _socket.leaveGroup(_group);
  }

  /**
   * Serialisation d'un objet en tableaux de bytes
   * 
   * @param o
   * @return
   * @throws IOException 
   */
  public static byte[] serialize(Object o) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream os = new ObjectOutputStream(baos);
    os.writeObject(o);
    os.flush();
    os.close();
    
    return baos.toByteArray();
  }
   
    /**
     * Deserialisation d'un tableau de bytes vers un objet
     * @param bytes
     * @return
     * @throws IOException
     * @throws ClassNotFoundException 
     */
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    ObjectInputStream ois = new ObjectInputStream(bais);
    ois.setObjectInputFilter(MySocket.OBJECT_FILTER);
    Object o = ois.readObject();
    bais.close();
    return o;
  }
  
}
