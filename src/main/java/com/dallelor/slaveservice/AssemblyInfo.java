/*
 * Static initializer fills in the inherited application name, identifier, version and build-time
 * strings.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase{
	static{
		NAME = "SlaveService";
		UUID = "8CED665";
		VERSION    = "1./*++*/3./****/0./*//*/194";
		BUILD_TIME = "build-time:5/17/2017 1:55:34 PM";
	}
}
