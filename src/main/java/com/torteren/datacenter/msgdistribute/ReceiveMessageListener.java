/*
 * Listener bound to one message type; receive gets only messages of that type.
 */
package com.torteren.datacenter.msgdistribute;

public abstract class ReceiveMessageListener {

	public int type;

	public ReceiveMessageListener(int type) {
		this.type = type;
	}

	public abstract void receive(MsgInfo msg);

}
