/*
 * Stand-in for br.com.meldaria.skw.environment.DBType, from the maker's own library, which can't be had.
 */
package br.com.meldaria.skw.environment;

public enum DBType {
	ORACLE
}
