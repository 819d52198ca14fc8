/*
 * Base for spec objects; m_next can reference another Spec and starts null.
 */
package com.milerio.spec;

public class Spec {
	   public Spec m_next ;
	   public Spec(){
		   m_next = null;
	   }
}
