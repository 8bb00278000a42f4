/*
 * Thread-shared FIFO of messages: add appends, get removes the oldest, and both lock the instance.
 */
package com.dorderio.parent.im;

import java.util.Vector;

public class MsgQueue {
	private Vector queue = null;
	
	public MsgQueue(){
		queue = new Vector();
	}
	
	public synchronized void add(Object msg){
		queue.addElement(msg);
	}
	public synchronized Object get(){
		// An empty queue gives null at once instead of waiting.
		if(queue.size()==0){
			return null;
		}
		Object msg = queue.firstElement();
		queue.removeElementAt(0);
		return msg;
	}
}
