package com.dallelor.slaveservice;

public abstract class SlaveService implements Runnable{
	protected Thread _monitorThread = null;
	
	/**
	 * Bit n stands for channel n+1; the public methods take 1-based channel numbers.
	 */
	protected int _followedInputMask = 0;
	protected int[] _inputs = new int[12]; //Input mapped index to the mask of output channels that follow it

	protected int _followedOutputMask = 0;
	protected int[] _outputs = new int[16]; //Output mapped index to the mask of output channels that follow it
	
	protected int _usedOutputMask = 0;

    protected volatile boolean _running = false;
	
	public void followInput(int inputToMonitor, int localOutput){
		// For example, input 3 to local output 4 sets bit 2, bit 3 of _inputs[2], and used bit 3.
		_followedInputMask |= (1 << (inputToMonitor - 1));
		_inputs[inputToMonitor - 1] |= (1 << (localOutput - 1));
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
		
		int localOutputUnmask = (1 << (localOutput - 1));
		localOutputUnmask ^= 0xFFFF;
		// The input stays followed while another local output still follows it.
		_inputs[inputToMonitor - 1] &= localOutputUnmask;
		if(_inputs[inputToMonitor - 1] == 0)
			_followedInputMask &= inputUnmask;
		// The bit is cleared even if another mapping still drives the same local output.
		_usedOutputMask &= localOutputUnmask;
		
		if(_usedOutputMask == 0 && isRunning()){
			stop();	
		}
	}

	public void followOutput(int outputToMonitor, int localOutput){
		_followedOutputMask |= (1 << (outputToMonitor - 1));
		_outputs[outputToMonitor - 1] |= (1 << (localOutput - 1));
		_usedOutputMask |= (1 << (localOutput - 1));

		if(_usedOutputMask != 0 && !isRunning()){
			monitor();
		}
	}
	
	public void unfollowOutput(int outputToMonitor, int localOutput){
		int outputUnmask = (1 << (outputToMonitor - 1));
		outputUnmask ^= 0xFFFF;
		
		int localOutputUnmask = (1 << (localOutput - 1));
		localOutputUnmask ^= 0xFFFF;
		_outputs[outputToMonitor - 1] &= localOutputUnmask;
		if(_outputs[outputToMonitor - 1] == 0)
			_followedOutputMask &= outputUnmask;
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
