/*
 * Mirrors a remote unit's I/O onto local outputs. It owns a JniorConnection that caches the remote
 * input and output masks, and a loop thread that turns them into local output states. The loop ORs
 * the local-output masks of every followed remote channel that is on, writes them about every
 * millisecond, and closes the connection when the last mapping is removed. It also logs connect
 * and loss events it receives as the connection's listener.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class RemoteSlaveService extends SlaveService implements JniorConnectionListener{
	JniorConnection jniorConnection;
	
	/**
	 * Registers itself so the connection thread reports connects and losses here.
	 */
	public RemoteSlaveService(String ipAddress, int port, String username, String password){
		jniorConnection = new JniorConnection(ipAddress, port, username, password);
		jniorConnection.addConnectionListener(this);
	}

	public void connectionEstablished(){
		AppLog.info("Connected to "+jniorConnection.getIPAddress());
	}

	public void connectionLost(){
		AppLog.warn("Connection to "+jniorConnection.getIPAddress()+" lost, retrying in 5 seconds");
	}

	protected void monitor(){
		AppLog.info("Starting Remote Slave Service for "+jniorConnection.getIPAddress());
		// The connection thread starts first. Until its first monitor frame arrives, both cached
		// masks read 0, so mapped outputs are driven off.
		jniorConnection.start();
		_monitorThread = new Thread(this);
		_monitorThread.setDaemon(true);
		_monitorThread.setName("Remote Slave Service for "+jniorConnection.getIPAddress());
		// Set before the thread starts, so a second mapping made at once does not start another.
		_running = true;
		_monitorThread.start();
	}
	
	public void run(){
		int newOutputs;
		
		AppLog.info("Remote Slave Service for "+jniorConnection.getIPAddress()+" has started");
		
		while(_running){
			newOutputs = 0;
			
			if(_followedInputMask != 0){
				newOutputs |= trackInputs();
			}
			
			if(_followedOutputMask != 0){
				newOutputs |= trackOutputs();
			}
			
			try{
				JANOS.setOutputStates(newOutputs, _usedOutputMask);
			}catch(IOException ex){ 
				ex.printStackTrace();
			}
			
			try{
				Thread.sleep(1);
			}catch(InterruptedException ex){
				ex.printStackTrace();
			}
		}

		AppLog.info("Remote Slave Service for "+jniorConnection.getIPAddress()+" has stopped");
		// Sets the connection's shutdown flag. The socket closes once its pending read returns or
		// times out.
		jniorConnection.close();
	}

	public int trackInputs(){
		// These are the masks from the latest monitor frame, which may be up to about 12 s old
		// before a timeout forces a reconnect.
		int inputs = jniorConnection.getInputStates();
		int newOutputs = 0;
		int inputChannel;
		int state;
		
		for(inputChannel = 0; inputChannel < 12; inputChannel++){
			if(((_followedInputMask >> inputChannel) & 1) != 0){
				state = (inputs >> inputChannel) & 1;
				if(state == 1){
					newOutputs |= _inputs[inputChannel];
				}
			}
		}
		
		return newOutputs;
	}

	public int trackOutputs(){
		int outputs = jniorConnection.getOutputStates();
		int newOutputs = 0;
		int outputChannel;
		int state;
		
		for(outputChannel = 0; outputChannel < 16; outputChannel++){
			if(((_followedOutputMask >> outputChannel) & 1) != 0){
				state = (outputs >> outputChannel) & 1;
				if(state == 1){
					newOutputs |= _outputs[outputChannel];
				}
			}
		}
		
		return newOutputs;
	}
}
