/*
 * Output-port settings that add no fields to Spec.
 */
package com.milerio.spec;

//输出口设置
public class SpecOutputSet extends Spec
{
	public SpecOutputSet()
	{
	}
}
