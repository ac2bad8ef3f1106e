/*
 * Parses a comma-separated registry value into an IP address, port, username, password and I/O
 * point, in that order. A blank port stays 0, and an explicit 0 becomes 9200. compareTo and
 * toString use the raw text, so two configs match only when their values are identical.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.utils.StringUtils;

public class SlaveConfigInfo implements Comparable {
	private String _value;
	public String IPAddress;
	public int Port;
	public String Username;
	public String Password;
	public String IOPoint;

	public SlaveConfigInfo( String keyValue ) {
		_value = keyValue;
		String[] parts = StringUtils.split( keyValue, "," );
		IPAddress = parts[0].trim();
		if(!parts[1].trim().equals("")){
			Port = Integer.parseInt(parts[1].trim());
			if ( Port == 0 ) {
				Port = 9200;
			}
		}
		Username = parts[2].trim();
		Password = parts[3].trim();
		IOPoint = parts[4].trim();
	}

	public int compareTo( Object obj ) {
		SlaveConfigInfo config = ( SlaveConfigInfo ) obj;
		return _value.compareTo( config._value );
	}

	public String toString() {
		return _value;
	}
}
