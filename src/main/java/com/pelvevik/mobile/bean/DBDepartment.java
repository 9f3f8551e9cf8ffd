/*
 * Plain holder that carries department rows between database form and in-memory logic.
 */
package com.pelvevik.mobile.bean;

//用于数据库数据与逻辑数据之间的转换
public class DBDepartment {
	public String id;//序号
	public String name;//所代表节点的名称
	public String idsValue;
	public String jidsValue;
	public Integer sum;
	public String[] ids;
	public String[] jids;
	
}
