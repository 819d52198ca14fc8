/*
 * Base connect parameters; the protected constructor means only subclasses create them.
 */
package com.milerio.spec;

//标签连接参数
public class SpecConnectParams extends Spec
{
	//空中协议Id
	public long m_AIPId = 0;
	//标签类型Id，0表示任意
	public long m_TagId = 0;

	protected SpecConnectParams()
	{
		m_AIPId = 0;
		m_TagId = 0;
	}
}
