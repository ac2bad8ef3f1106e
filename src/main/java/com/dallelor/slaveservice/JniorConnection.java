/*
 * Keeps a TCP session to one remote unit on a daemon thread, reconnecting five seconds after any
 * failure until close() is called. After connecting it sends a login frame, then reads CRC-checked
 * frames. It answers a login reply with a follow-up request and decodes each monitor frame into
 * input and output bit masks. Other threads poll those masks through the getters. Listeners are
 * told when a socket opens and when it is lost.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class JniorConnection implements Runnable{
	/**
	 * Listeners are called in the order they were added, on the connection thread.
	 */
	public Vector _listeners = new Vector();

	private String IPAddress;
	private String _username;
	private String _password;
	private int _port;
	/**
	 * Volatile, so a close() call on another thread is seen by the read loop.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Bit n holds channel n+1. These are written only by parseMonitor and keep their last values
	 * while disconnected.
	 */
	private int _inputs;
	private int _outputs;

	public JniorConnection(String ipAddress, int port, String username, String password){
		IPAddress = ipAddress;
		// A port of 0 means 9200, and an empty username or password means "jnior".
		_port = (0 != port) ? port : 9200;
		_username = (!"".equals(username)) ? username : "jnior";
		_password = (!"".equals(password)) ? password : "jnior";
	}

	public String getIPAddress(){
		return IPAddress;
	}

	public void addConnectionListener(JniorConnectionListener listener){
		_listeners.addElement(listener);
	}

	private void alertConnectionEstablished(){
		JniorConnectionListener jcl;

		for(int i=0; i<_listeners.size(); i++){
			jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.connectionEstablished();
		}
	}

	private void alertConnectionLost(){
		JniorConnectionListener jcl;

		for(int i=0; i<_listeners.size(); i++){
			jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.connectionLost();
		}
	}

	public int getInputStates(){
		return _inputs;
	}

	public int getOutputStates(){
		return _outputs;
	}

	public void start(){
		Thread thd;

		thd = new Thread(this);
		thd.setDaemon(true);
		thd.setName("Jnior Connection: " + IPAddress);
		thd.start();
	}

	public void run(){	
		byte[] msg;
		ByteArrayOutputStream 	dataBytes;
		DataOutputStream 		data;
	
		DataInputStream jIn = null;
		DataOutputStream jOut = null;
		
		//Keep-alive is sent at most once every 5 minutes
		long lTime=0;
		long iDelay=300000;	//5 minutes

		Socket jRemote = null;

		int MsgType = 0;
		
		shutdown = false;
		
		while(!shutdown){
			try{
				//Establish connection to the jnior
				int port = (0 != _port) ? _port : 9200;
				jRemote = new Socket(InetAddress.getByName(IPAddress), port);

				// Fires as soon as the socket opens, before the login is accepted.
				alertConnectionEstablished();
				
				jIn = new DataInputStream(jRemote.getInputStream());
				jOut = new DataOutputStream(new BufferedOutputStream(jRemote.getOutputStream(), 4096));

				//Build and send login request
				dataBytes = new ByteArrayOutputStream();
				data = new DataOutputStream(dataBytes);
				// The login payload is type byte 126, then the username and the password, each
				// with a length prefix.
				data.writeByte(126);
				writeString(_username, data);
				writeString(_password, data);

				System.out.println(IPAddress + "   Remote UserName: " + _username);
				System.out.println(IPAddress + "   Remote Password: ********");
				
				data.flush();
				
				sendMsg(dataBytes.toByteArray(), jOut);
				
				//Wait up to 12 seconds for monitoring data
				jRemote.setSoTimeout(12000);

				//Read and process messages until shutdown
				while(!shutdown){
					long lastActivity=JANOS.uptimeMillis();
					if(!shutdown)
					{
						try{
							// Bytes are discarded until a value of 1 marks the start of a frame.
							// After 12 silent seconds the timeout ends the read, and it is
							// rethrown as EOFException so the reconnect path runs.
							while(jIn.readByte() != 1)
								lastActivity = JANOS.uptimeMillis();
						}
						catch(InterruptedIOException iioe){
							AppLog.info(IPAddress + " SlaveService " + IPAddress + " connection lost");

							throw new EOFException();
						}
					}
					if(shutdown)
						break;		
					
					msg = getMsg(jIn);
					// An empty frame or one that fails its CRC check is dropped, and the scan
					// restarts.
					if((msg == null) || (msg.length == 0))
						continue;

					DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
					
					MsgType = in.readByte();

					System.out.println(IPAddress + "   MsgType: " + MsgType);
					
					switch(MsgType){
						case 125:
							//Login accepted, send the follow-up request once
							AppLog.info(IPAddress + " SlaveService login " + IPAddress + ":" + _port);

							// Reset clears the login bytes still held in dataBytes; data keeps
							// writing into the same buffer, so only the new request is sent.
							dataBytes.reset();
							data.writeByte(5);
							data.writeShort(1);
							data.writeInt(8000);
							data.flush();
							sendMsg(dataBytes.toByteArray(), jOut);
							break;

						case 1:
							parseMonitor(in);

							// lTime starts at 0, so the first monitor frame after 300,000 ms of
							// uptime sends one. The keep-alive is a single raw byte 6, not a
							// framed message.
							if(JANOS.uptimeMillis() > lTime + iDelay)
							{
								lTime = JANOS.uptimeMillis();
								jOut.writeByte(6);
								jOut.flush();
							}
							break;
					}
				}
			}
			catch(EOFException eofe){
				// End of stream or timeout: listeners are told first, then everything is closed.
				// The outer loop reconnects after 5 s, and only a failure while closing ends the
				// thread.
				try {
					alertConnectionLost();
					
					if(jIn != null) jIn.close();
					if(jOut != null) jOut.close();
					if(jRemote != null) jRemote.close();
				}
				catch(IOException ioe4){
					logException(4, ioe4);
					break;
				}
				try {
					Thread.sleep(5000);
				}
				catch(InterruptedException ie){
				}
			}
			catch(IOException ioe){
				// Any other I/O failure, such as a refused connect, closes first and notifies
				// after. A connect that never succeeded still reports a loss.
				try{
					if(jIn != null) jIn.close();
					if(jOut != null) jOut.close();
					if(jRemote != null) jRemote.close();
				}
				catch(IOException ioe3){
					logException(3, ioe3);
					break;
				}
				alertConnectionLost();
				try {
					Thread.sleep(5000);
				}
				catch(InterruptedException ie){
				}
			}
		}	
		// Reached after shutdown or a failed close.
		try{
			if(jRemote != null) jRemote.close();
		}
		catch(IOException ioe){
			logException(5, ioe);
		}
		AppLog.info(IPAddress + " connection ended");
	}

	private void parseMonitor(DataInputStream in) throws IOException{
		int cnt;
		int state;
		int inputs = 0;
		int outputs = 0;
		// The payload after the type byte is a length-prefixed string, then 8 input records of one
		// state byte plus 7 ignored bytes, then 8 output state bytes. Each state byte is ORed in
		// at bit cnt, so states 1,0,1,0,… give 0b101 = 5.
		String modelAndVersion = readString(in);

		//Padding bytes that follow each input state
		byte[] skip = new byte[7];
		
		int channels = 8;
		if(modelAndVersion.indexOf("414") > 0){
			channels = 4;
		}
		
		for(cnt=0; cnt<8; cnt++){
			state = in.readByte();
			inputs |= (state << cnt);
			in.read(skip);	//Consume the skipped bytes
		}
		
		_inputs = inputs;
		channels = outputs;

		for(cnt=0; cnt<8; cnt++){
			state = in.readByte();
			outputs |= (state << cnt);
		}
		
		_outputs = outputs;
	}

	private String readString(DataInputStream in) throws IOException{
		int len;
		byte[] bData;
		
		// Masked so the length byte reads as 0–255 rather than a negative value.
		len = in.readByte() & 0x000000FF;
		bData = new byte[len];
		in.read(bData);
		return new String(bData);
	}

	private void writeString(String str, DataOutputStream out) throws IOException{
		// Writes a length byte and then the low byte of each char; any string of 255 or more chars
		// is sent as its first 255.
		if (str.length() < 255)
		{
			out.writeByte(str.length());
			out.writeBytes(str);
		}
		else
		{
			//String too long - truncate to 255 chars
			out.writeByte(255);
			out.writeBytes(str.substring(0, 255));
		}
	}
	
	private byte[] getMsg(DataInputStream in) throws IOException{
		int len;
		int crc;
		byte[] data;
	
		// The frame body after the start byte is a signed short length, the payload's CRC16 as an
		// unsigned short, and then the payload. readFully blocks until every byte has arrived.
		len = in.readShort();
		crc = in.readShort() & 0x0000FFFF;
		data = new byte[len];
		in.readFully(data);

		if(crc != JANOS.CRC16(data, 0, len, 0)) 
			return null;

		return data;
	}

	private void sendMsg(byte[] message, DataOutputStream out) throws IOException{
		if(message == null)
			return;

		// Mirrors the format getMsg reads: start byte 1, length, CRC16, payload.
		out.writeByte(1);
		out.writeShort(message.length);
		out.writeShort(JANOS.CRC16(message, 0, message.length, 0));
		out.write(message);
		out.flush();
	}

	/**
	 * The code tells which catch block logged the failure.
	 */
	private void logException(int code, Exception e)
	{
        String str = "SlaveService(" + code + "): " + e.toString();

        AppLog.error(IPAddress + " " + str);
	}
	
	void close()
	{
		// Only sets the flag; run() sees it after the current read returns or times out, then
		// closes the socket.
		shutdown = true;
	}
}
