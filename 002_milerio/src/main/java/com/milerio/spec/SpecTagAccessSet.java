package com.milerio.spec;

public class SpecTagAccessSet extends Spec{
	   long m_AIP = 0;
	   long m_TID = 0;
	   SpecTagAccess     m_TagAccessList = null;
       public SpecTagAccessSet(){
    	   m_AIP = 0;
    	   m_TID = 0;
    	   m_TagAccessList = null;
       }
	   // prepends the access to the linked list
	   public int AddTagAccess(SpecTagAccess tagAccess){	
		   if (tagAccess == null) return -3;
		   tagAccess.m_next = m_TagAccessList;
		   m_TagAccessList = tagAccess;
		   return 0;
	   }
	   public static SpecTagAccessSet Create(){
		   return new SpecTagAccessSet();
	   }
}
