/*
 * Entry point that maps each of 16 local outputs to a remote or local I/O point, as given by its
 * "IO/Outputs/routN/Slave" registry value. It reads all 16 keys at startup and reprocesses any key
 * ending in "Slave" when a registry change message arrives. Each key first removes the mapping
 * stored for that channel if its text changed. It then adds the new mapping to the slave service
 * for its IP address, creating a remote service the first time an address is seen.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.io.RollingLog;
import com.dallelor.system.messaging.MessageLoop;
import com.dallelor.system.messaging.registry.RegistryMessageListener;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.JANOS;

import java.util.Hashtable;

public class SlaveServiceMain implements RegistryMessageListener{


	/**
	 * Keyed by IP address; entries are added but never removed, and the "localhost" key selects
	 * the local service.
	 */
	private Hashtable _slaveServices = new Hashtable();
	/**
	 * Index channel-1 holds the config currently applied to that local output, or null.
	 */
	private SlaveConfigInfo[] _channelConfig = new SlaveConfigInfo[16];

	public static void main(String[] args){
		try{
			Application.setAppInfo(new AssemblyInfo());

			// The log is capped at 32 × 1024 = 32,768 bytes.
			RollingLog appLog = new RollingLog(Application.getAppName() + ".log", (int)(32.0*1024.0));
			AppLog.setAppLog(appLog);

			Application.logBanner();
			
			SlaveServiceMain ssm = new SlaveServiceMain();
			ssm.init();
		}catch(Exception ex){
			System.err.println(ex.toString());
		}
	}

	private void init(){
		// Added before the config is loaded, so a "localhost" address reuses this service rather
		// than creating a remote one.
		_slaveServices.put("localhost", new LocalSlaveService());

		setupMessageLoopListeners();
		// The listener is started before the initial load, so changes made during startup are not
		// missed.
		loadInititalRegistryConfig();

		// Every worker thread is a daemon, so main must keep running for them to keep working.
		Application.sleepForever();
	}

	private void setupMessageLoopListeners(){
		MessageLoop messageLoop = new MessageLoop();
		messageLoop.addRegistryListener( this );
		messageLoop.start();
	}

	public void registryMessageReceived( String registryKey ) {
		try{
			// Only the suffix is checked; a key ending in "Slave" without "rout" throws, and the
			// error is logged below.
			if ( isSlavingKey( registryKey ) ) {
				processSlaveKey( registryKey );
			}
		}catch(Exception ex){
			ex.printStackTrace();
			AppLog.error("Error processing registry key change", ex);
		}
	}

	private void loadInititalRegistryConfig(){
		String key;
		for(int i=0; i<16; i++){
			// Builds IO/Outputs/rout1/Slave through IO/Outputs/rout16/Slave.
			key = "IO/Outputs/rout" + (i + 1) + "/Slave";
			processSlaveKey(key);
		}
	}

	private boolean isSlavingKey( String registryKey ) {
		return registryKey.endsWith("Slave");
	}

	private void processSlaveKey(String registryKey) {
		int channel;
		SlaveConfigInfo slaveConfigInfo;
		RemoteSlaveService rss;
		SlaveService slaveService;
		int inputChannel;
		int outputChannel;

		System.out.println("Process: " + registryKey);
		
		channel = getChannelFromSlaveKey( registryKey );
		slaveConfigInfo = getSlaveConfigInfo( registryKey );
		// The old mapping must be undone before the new config replaces it in _channelConfig, or
		// unfollow would use the new IP and point. For channel 3 with point din2, remote input 2
		// then drives local output 3.
		checkConfigChange( channel, slaveConfigInfo );
		_channelConfig[channel - 1] = slaveConfigInfo;
		
		if(slaveConfigInfo != null){
			AppLog.info("Load slaving configuration for channel " + channel + ": " + slaveConfigInfo.toString());

			if(! _slaveServices.containsKey(slaveConfigInfo.IPAddress)){
				rss = createRemoteSlaveService(slaveConfigInfo.IPAddress, slaveConfigInfo.Port, slaveConfigInfo.Username, slaveConfigInfo.Password);
				_slaveServices.put(slaveConfigInfo.IPAddress, rss);
			}

			slaveService = (SlaveService)_slaveServices.get(slaveConfigInfo.IPAddress);
			if(slaveConfigInfo.IOPoint.startsWith("din")){
				inputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(3));
				// Reapplying an unchanged config is harmless, since follow only ORs bits that are
				// already set.
				slaveService.followInput(inputChannel, channel);
			}else if(slaveConfigInfo.IOPoint.startsWith("rout")){
				outputChannel = Integer.parseInt(slaveConfigInfo.IOPoint.substring(4));
				slaveService.followOutput(outputChannel, channel);
			}
		}
	}

	private int getChannelFromSlaveKey( String slaveRegistryKey )
	{
		int channel;
		int routPos;
		int nextForewardSlashPos;

		// The digits between "rout" and the next slash give the channel, so
		// "IO/Outputs/rout12/Slave" yields 12.
		routPos = slaveRegistryKey.indexOf("rout");
		if(routPos == -1){
        	throw new RuntimeException("Not a slaving registry key");
		}

		nextForewardSlashPos = slaveRegistryKey.indexOf("/", routPos);
		channel = Integer.parseInt(slaveRegistryKey.substring(routPos + 4, nextForewardSlashPos));
	
		return channel;
	}

	private SlaveConfigInfo getSlaveConfigInfo(String slaveRegistryKey){
		String value;
		SlaveConfigInfo slaveConfigInfo;

		value = JANOS.getRegistryString(slaveRegistryKey, "");

		// An empty or missing value yields null, which removes the channel's mapping and stores no
		// new one.
		if("".equals(value)){
			return null;
		}
	
		slaveConfigInfo = new SlaveConfigInfo(value);
		
		return slaveConfigInfo;
	}

	private void checkConfigChange(int channel, SlaveConfigInfo slaveConfigInfo){
		SlaveService slaveService;
		int inputChannel;
		int outputChannel;

		if(_channelConfig[channel - 1] != null){
			// A mapping is removed only when the value was cleared or its text differs.
			if((slaveConfigInfo == null) || (slaveConfigInfo.compareTo(_channelConfig[channel - 1]) != 0)){
				System.out.println("Config changed");
				AppLog.info("Remove slaving config for channel " + channel + ": " + _channelConfig[channel - 1].toString());

				slaveService = (SlaveService)_slaveServices.get(_channelConfig[channel - 1].IPAddress);

				if(_channelConfig[channel - 1].IOPoint.startsWith("din")){
					inputChannel = Integer.parseInt(_channelConfig[channel - 1].IOPoint.substring(3));
					slaveService.unfollowInput(inputChannel, channel);
				}else if(_channelConfig[channel - 1].IOPoint.startsWith("rout")){
					outputChannel = Integer.parseInt(_channelConfig[channel - 1].IOPoint.substring(4));
					slaveService.unfollowOutput(outputChannel, channel);
				}
			}
		}else{
			System.out.println("No previous config for " + channel);
		}
	}
	
	private RemoteSlaveService createRemoteSlaveService(String ipAddress, int port, String username, String password){
		RemoteSlaveService rss;

		// The connection is not started here; it starts when the first mapping calls monitor().
		rss = new RemoteSlaveService(ipAddress, port, username, password);

		return rss;
	}
}
