package com.milerio.spec;

//标签识别数据
public class L0_IdentifyData
{
}
