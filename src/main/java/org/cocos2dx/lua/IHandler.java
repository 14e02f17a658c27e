package org.cocos2dx.lua;

/**
 * One method that Lua calls through AppInterface.call.
 */
interface IHandler {
	String handle(AppInterface appInterface, String method, String arg, String callbackId) throws Exception;
}
