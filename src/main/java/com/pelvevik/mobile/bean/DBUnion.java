/*
 * Plain holder for a union row: id, name, member jids and count.
 */
package com.pelvevik.mobile.bean;

//用于数据库数据与逻辑层数据的转换,这一层次的数据应该和DBDepartment尽量类似
public class DBUnion {
	public String id;//db数据代表联系人所在树中root的名称
	public String name;//名称
	public String[] jids;//联系人jid列表
	public Integer sum;
}
