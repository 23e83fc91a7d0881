package cn.com.talvevo.mctk.auth.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses and TCP port ranges of an application behind the gateway.
 */
public class AppAddress {

	private List<IpAddress> ipList = new ArrayList<IpAddress>();
	private List<PortScope> tcpPorts = new ArrayList<PortScope>();

	public List<IpAddress> getIpList() {
		return ipList;
	}

	public void setIpList(List<IpAddress> ipList) {
		this.ipList = ipList;
	}

	public List<PortScope> getTcpPorts() {
		return tcpPorts;
	}

	public void setTcpPorts(List<PortScope> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}
}
