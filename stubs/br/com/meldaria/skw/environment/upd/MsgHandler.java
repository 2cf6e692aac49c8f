/*
 * Stand-in for br.com.meldaria.skw.environment.upd.MsgHandler, from the maker's JBoss updater, which can't be had.
 */
package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {

	enum MsgType {
		INFO, ERROR
	}

	void showMsg(MsgType type, String msg);

	void showMsg(MsgType type, String msg, Throwable e);
}
