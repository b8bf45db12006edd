/*
 * Keeps up to two Call objects in a process-wide list ordered newest first, and every accessor
 * synchronizes on the one instance. addNewCall lets an outgoing call in only when the list is
 * empty, and an incoming call only while fewer than two are held, so an incoming call can stack on
 * an existing one. Lookups walk the list from top to bottom to find the active or establishing
 * call or a given callId. Removal matches by the list's equals check.
 */
package com.quadatec.videochatsdk.call.util;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.api.Call;
import com.quadatec.videochatsdk.call.bean.CallStatus;

import java.util.ArrayList;
import java.util.LinkedList;

public class CallStacks {

	private LinkedList<Call> stacks;
	private static volatile CallStacks instance;
	private static LogUtils logUtils = LogUtils.getInstance(
			"videochatsdk", "CallStacks");

	private CallStacks() {
		stacks = new LinkedList<Call>();
	}

	public static CallStacks getInstance() {
		if (null == instance) {
			synchronized (CallStacks.class) {
				if (null == instance) {
					instance = new CallStacks();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns 0 when the call is stored and -1 when it is rejected. For example, with one call
	 * held, an outgoing call is rejected, an incoming one is accepted and the size becomes 2, and
	 * a further incoming call is then rejected because the size is greater than 1.
	 */
	public synchronized int addNewCall(Call call) {

		if (false == call.isCallee)// Caller
		{
			if (stacks.size() > 0) {
				logUtils.d("Can not add new call for caller if stack not full");
				return -1;
			}

		} else if (stacks.size() > 1) {
			logUtils.d("Can not add new call, for stack has full");
			return -1;
		}
		// addFirst makes the newest call the top and the oldest the bottom.
		stacks.addFirst(call);
		return 0;
	}

	public synchronized boolean removeCall(Call call) {

		return stacks.remove(call);
	}

	public synchronized Call getTopCall() {
		if (stacks.size() != 0) {
			return stacks.getFirst();
		}
		return null;

	}

	public synchronized Call getBottomCall() {
		if (stacks.size() != 0) {
			return stacks.getLast();
		}
		return null;

	}

	/**
	 * Because the walk starts at the top, the newer call wins when both calls are ACTIVE or
	 * ESTABLISHING.
	 */
	public synchronized Call getActiveCall() {
		for (int i = 0; i < stacks.size(); i++) {
			Call myCall = stacks.get(i);
			if (myCall.getCurrentStatus() == CallStatus.ACTIVE
					|| myCall.getCurrentStatus() == CallStatus.ESTABLISHING) {
				return myCall;
			}
		}

		return null;
	}

	public synchronized boolean isCallStacked() {
		logUtils.d("callstack size:" + stacks.size());
		// True only when a second call sits on top of the first.
		if (stacks.size() >= 2) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized Call findCall(String callId) {
		for (int i = 0; i < stacks.size(); i++) {
			Call curCall = stacks.get(i);
			// A null callId argument never matches, so the method returns null.
			if (curCall.callId.equals(callId)) {
				return curCall;
			}

		}
		return null;
	}

	public synchronized int size() {
		return stacks.size();
	}

	public synchronized ArrayList<Call> getAllCall() {
		// The calls are copied into a new list so the caller can iterate after the lock is
		// released.
		ArrayList<Call> list = new ArrayList<Call>();
		for (int i = 0; i < stacks.size(); i++) {
			list.add(stacks.get(i));
		}
		return list;

	}

}
