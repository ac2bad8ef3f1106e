package com.dallelor.slaveservice;

public abstract class SlaveService implements Runnable{
	protected Thread _monitorThread = null;
	
	/**
	 * Bit n stands for channel n+1; the public methods take 1-based channel numbers.
	 */
	protected int _followedInputMask = 0;
	protected int[] _inputs = new int[12]; //Input mapped index to output channel

	protected int _followedOutputMask = 0;
	protected int[] _outputs = new int[16]; //Output mapped index to output channel
	
	protected int _usedOutputMask = 0;

    protected boolean _running = false;
	
	public void followInput(int inputToMonitor, int localOutput){
		// For example, input 3 to local output 4 sets bit 2, _inputs[2] = 3, and used bit 3.
		_followedInputMask |= (1 << (inputToMonitor - 1));
		_inputs[inputToMonitor - 1] = localOutput - 1;
		_usedOutputMask |= (1 << (localOutput - 1));

		// The first mapping starts the subclass monitor thread.
		if(_usedOutputMask != 0 && !isRunning()){
			monitor();
		}
	}
	
	public void unfollowInput(int inputToMonitor, int localOutput){
		int inputUnmask = (1 << (inputToMonitor - 1));
		// XOR with 0xFFFF clears the bit and also bits 16 and up. For example, channel 3 gives
		// 0xFFFB.
		inputUnmask ^= 0xFFFF;
		_followedInputMask &= inputUnmask;
		
		_inputs[inputToMonitor - 1] = -1;
		
		int localOutputUnmask = (1 << (localOutput - 1));
		localOutputUnmask ^= 0xFFFF;
		// The bit is cleared even if another mapping still drives the same local output.
		_usedOutputMask &= localOutputUnmask;
		
		if(_usedOutputMask == 0 && isRunning()){
			stop();	
		}
	}

	public void followOutput(int outputToMonitor, int localOutput){
		_followedOutputMask |= (1 << (outputToMonitor - 1));
		_outputs[outputToMonitor - 1] = localOutput - 1;
		_usedOutputMask |= (1 << (localOutput - 1));

		if(_usedOutputMask != 0 && !isRunning()){
			monitor();
		}
	}
	
	public void unfollowOutput(int outputToMonitor, int localOutput){
		int outputUnmask = (1 << (outputToMonitor - 1));
		outputUnmask ^= 0xFFFF;
		_followedOutputMask &= outputUnmask;
		
		_outputs[outputToMonitor - 1] = -1;
		
		int localOutputUnmask = (1 << (localOutput - 1));
		localOutputUnmask ^= 0xFFFF;
		_usedOutputMask &= localOutputUnmask;
		
		if(_usedOutputMask == 0 && isRunning()){
			stop();	
		}
	}
    
    public boolean isRunning(){
        return _running;
    }
	
    private void stop(){
        // The run loop exits after its current pass.
        _running = false;   
    }

	protected void monitor(){ }

	public abstract int trackInputs();
	public abstract int trackOutputs();
}
