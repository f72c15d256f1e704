/*
 * Drives a serial port through jssc for request/response exchanges. The constructor only checks
 * that the port can be opened. Each writeAndRead call opens and configures the port, sends one
 * command ending in a carriage return, collects the reply until a stop string or the timeout, and
 * closes the port again. The timeout is held in milliseconds; setTimeout overrides it for later
 * exchanges and restoreTimeout puts the constructor value back.
 */
package fr.fenvavio.com.serial;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RS232
{
	private static final Logger _log = LoggerFactory.getLogger(RS232.class);
    private String device;
    private int timeout;
    /**
     * Copy of the constructor timeout, in milliseconds, so restoreTimeout can undo setTimeout.
     */
    private int oldtimeout;
    private int rate;
    private int bits;
    private int stopbits;
    private String parity;

    protected SerialPort serialPort;

    public RS232(String portName, int timeout, int rate, 
			    int bits, int stopbits, String parity) throws IOException
    {
	    device = portName;
	    // The timeout arrives in seconds and is stored in milliseconds, so 1 becomes 1000.
	    this.timeout=(timeout * 1000);
	    this.oldtimeout=(timeout * 1000);
	    this.rate=rate;
	    this.bits=bits;
	    this.stopbits=stopbits;
	    this.parity=parity;
        serialPort = new SerialPort(portName);
        try
        {
            // Opening and closing right away makes a missing or busy port fail here as an
            // IOException rather than on the first exchange.
            serialPort.openPort();
            serialPort.closePort();
        }
        catch (SerialPortException e)
        {
            throw new IOException(e.getMessage());
        }
    }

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

    public void setTimeout(int timeout)
    {
	    // Takes seconds like the constructor; the new value stays in effect for later exchanges
	    // until restoreTimeout is called.
	    this.timeout=timeout*1000;
    }

    public void restoreTimeout()
    {
	    timeout=oldtimeout;
    }

    public String writeAndRead(String trame, String stop) throws IOException
    {
		String retour = "";

		try
		{
		    try
		    {
		        // The port is reopened and reconfigured for every exchange, and the finally block
		        // closes it even when write throws, so the port is not held between calls.
		        connect();
		        write(trame);
		        retour = read(stop);
		    }
		    finally
		    {
		        close();
		    }
		}
		catch (SerialPortException e)
		{
		    throw new IOException(e.getMessage());
		}
		return retour;
    }

    private void write(String trame) throws IOException
    {
		// Every command goes out ending in a carriage return: "ka 0 0" is sent as "ka 0 0\r",
		// while a string that already ends in '\r' is sent unchanged.
		if (!trame.endsWith("\r")) 
			trame += '\r';
	
		try
		{
			serialPort.writeString(trame);
		}
		catch (SerialPortException e)
		{
		    throw new IOException(e.getMessage());
		}
    }

    private void connect() throws SerialPortException
    {
        serialPort.openPort();
        
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        serialPort.setDTR(false);
        serialPort.setRTS(false);
        // Names are matched case-sensitively, and a parity name other than the five listed leaves
        // par at 0.
        int par = 0;
        if(this.parity.compareTo("NONE")==0)
        	par = SerialPort.PARITY_NONE;
           else if(this.parity.compareTo("ODD")==0)
        	par = SerialPort.PARITY_ODD;
           else if(this.parity.compareTo("SPACE")==0)
        	par = SerialPort.PARITY_SPACE;
           else if(this.parity.compareTo("EVEN")==0)
        	par = SerialPort.PARITY_EVEN;
           else if(this.parity.compareTo("MARK")==0)
           par = SerialPort.PARITY_MARK;
        
        // A data-bit count outside 5 to 8 falls back to eight bits.
        int data = SerialPort.DATABITS_8;
        switch(this.bits)
        {
	    case 5: data = SerialPort.DATABITS_5; break;
        case 6: data = SerialPort.DATABITS_6; break;
        case 7: data = SerialPort.DATABITS_7; break;
        case 8: data = SerialPort.DATABITS_8; break;
        }
        // stopbits is handed to jssc as given, without any mapping.
        serialPort.setParams(this.rate, data, this.stopbits, par);
    }


    private String read(String stop)
    {
		String retour = "";
		try 
		{
		    long time = System.currentTimeMillis();

		    // Polls readString without pausing and appends each chunk until the text ends with
		    // stop or the timeout elapses; with a 1000 ms timeout, the reply is cut off about one
		    // second after reading starts.
		    while (!retour.endsWith(stop) && System.currentTimeMillis() <= time + this.timeout) {
			    String value = serialPort.readString();
			    if (value != null) {
					retour += value;
			    }
		    }
		}
		catch (SerialPortException e)
		{
		    // A read error is logged with the device name, and the text gathered so far is
		    // returned instead of an exception.
		    _log.error("{}", this.device, e);
		}
		return retour;
	}

    public void sendBreak(int duration) throws SerialPortException
    {
        serialPort.sendBreak(duration);
    }

    public void close() throws SerialPortException
    {
        // Purging both buffers before closing drops pending input and output; on a port that is
        // not open nothing happens, so calling close again after writeAndRead has no effect.
        if ((serialPort != null) && (serialPort.isOpened()))
        {
            serialPort.purgePort(SerialPort.PURGE_RXABORT);
            serialPort.purgePort(SerialPort.PURGE_TXABORT);
            serialPort.closePort();
        }
    }

	public static void main(String[] args) throws IOException, SerialPortException, InterruptedException 
	{
		RS232 com2 = new RS232(System.getProperty("serial.port2", "/dev/cu.UC-232AC"), 1, 9600, 8, 1, "NONE");
		RS232 com = new RS232(System.getProperty("serial.port1", "/dev/cu.UC-232AC8"), 1, 9600, 8, 1, "NONE");
		System.out.println("connected");
		String test = com.writeAndRead("ka 0 0\r", "x");
		String test2 = com2.writeAndRead("ka 0 0\r", "x");
		System.out.println(test);
		System.out.println(test2);
		com.close();
		com2.close();
		System.exit(0);
	}
}
