/*
 * Mirrors this unit's own I/O onto its outputs. Once a mapping exists, a daemon thread reads the
 * local input and output states through JANOS and ORs together the local-output masks of every
 * followed channel that is on. It writes the result about every millisecond until the last mapping
 * is removed.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class LocalSlaveService extends SlaveService {	
	protected void monitor(){
		AppLog.info("Starting Local Slave Service");
		_monitorThread = new Thread(this);
		_monitorThread.setDaemon(true);
		_monitorThread.setName("Local Slave Service");
		// Set before the thread starts, so a second mapping made at once does not start another.
		_running = true;
		_monitorThread.start();
	}

	//Poll the followed local I/O and drive the mapped outputs
	public void run(){
		int newOutputs;
		
		AppLog.info("Local Slave Service has started");
		
		while(_running){
			newOutputs = 0;
			
			if(_followedInputMask != 0){
				newOutputs |= trackInputs();
			}
			
			if(_followedOutputMask != 0){
				newOutputs |= trackOutputs();
			}
			
			try{
				// Only outputs named in the used mask are passed along with the new states. An
				// output mapped to a channel that is off is written as 0.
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

		AppLog.info("Local Slave Service has stopped");
	}

	public int trackInputs(){
		int inputs = JANOS.getInputStates();
		int newOutputs = 0;
		int inputChannel;
		int state;
		
		// Input channel n+1 is bit n. With followed mask 0b101 and inputs 0b100, only index 2
		// qualifies, so the result is _inputs[2].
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
		int outputs = JANOS.getOutputStates();
		int newOutputs = 0;
		int outputChannel;
		int state;
		
		// The same scan over 16 output channels, using the states read just before.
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
