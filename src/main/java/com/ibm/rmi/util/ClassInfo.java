package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

//------------------------------------------------------------
//
//  Class:  ClassInfo
//
//  Description:
//
//  Records a resolved class together with the expected type,
//  codebase, repository id and the class loaders that were in
//  effect when it was resolved, so that a later lookup in a
//  compatible context can reuse it. Entries can be chained
//  through next().
//

public final class ClassInfo
{
	static final String thisClassName = "com.ibm.rmi.util.ClassInfo";
	/**
	 * Looked up once, when the class is initialised, inside a privileged block. A null result
	 * makes latestUserDefinedLoader always return null.
	 */
	private static Method latestLoaderMethod =
		(Method)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return JDKClassLoader.getMethodLatestUserDefinedLoader();
			}
		});
	private Class actualClass;        // Class with highest precedence.
	private Class expectedType;       // Static type from IDL
	private String codebase;
	private String repID;
	private ClassLoader actualCL;
	private ClassLoader preferredCL;
	private ClassLoader latestUserDefinedCL;
	private ClassLoader contextCL;
	// Future chain elements
	private ClassInfo next = null;

/**
*
*  Constructor ClassInfo 
*
*  Captures the class information together with the current latest user defined
*  and thread context class loaders.
*/	public ClassInfo(
		Class actualClass,
		Class expectedType,
		String codebase,
		String repID,
		ClassLoader preferredCL)
	{

		this.actualClass = actualClass;
		this.expectedType = expectedType;
		this.codebase = codebase;
		this.repID = repID;
		this.preferredCL = preferredCL;
		// The loaders are recorded when the entry is built so that matches can compare them with
		// the loaders in effect at lookup time.
		latestUserDefinedCL = latestUserDefinedLoader();
		contextCL = Thread.currentThread().getContextClassLoader();
		actualCL = actualClass == null ? null : actualClass.getClassLoader();
	}

/** 
*
*  Method matches 
*
*  Determine if this ClassInfo matches arguments. Used to determine if we already have an existing ClassInfo 
*  object with the same information and thus can we reuse.
*/	public boolean matches(
		Class expectedType,
		String codebase,
		String repID,
		ClassLoader preferredCL)
	{

		// Codebase and repository id must be equal; two nulls count as equal, one null does not.
		if ((this.codebase != null) && (!this.codebase.equals(codebase)))
			return false;

		if ((this.codebase == null) && (codebase != null))
			return false;

		if ((this.repID != null) && (!this.repID.equals(repID)))
			return false;

		if ((this.repID == null) && (repID != null))
			return false;

		// Get this ClassLoader information
		ClassLoader latestCL = latestUserDefinedLoader();
		ClassLoader contextCL = Thread.currentThread().getContextClassLoader();

		// If unknown class, all class loaders and the expected type must match exactly.
		if (actualClass == null) {
			// With no resolved class, every loader and the expected type must be the identical
			// objects recorded at construction.
			if ((this.preferredCL != preferredCL)
				|| (this.latestUserDefinedCL != latestCL)
				|| (this.contextCL != contextCL)
				|| (this.expectedType != expectedType))
				return false;
			return true;
		}

		// Get expected type and if different from a match return false.
		if ((expectedType != null) && !expectedType.isAssignableFrom(actualClass))
			return false;

		// Classes of the bootstrap class loader are visible everywhere.
		if (actualCL == null) {
			return true;
		}

		// A match.
		if (isAncestor(actualCL, preferredCL)) {
			return true;
		}

		// The app class loader may be both set as the latest user defined ClassLoader and
		// be set as the thread context class loader.
		if (preferredCL == this.preferredCL) {
			if (isAncestor(actualCL, latestCL)) {
				return true;
			}

			if (latestCL == this.latestUserDefinedCL) {
				if (isAncestor(actualCL, contextCL)) {
					return true;
				}

				if (contextCL == this.contextCL) {
					// Same preferred, latest and context loaders as when resolved: the earlier
					// resolution is reused even though actualCL is not among their parents.
					return true;
				}
			}
		}

		return false;
	}

/**
*
*  Method isCompatible
*
*  Determine if this class and expected type are compatible with the given class loader
*  and the calling thread's class loader context.
*/	public static boolean isCompatible(Class actualClass, Class expectedType, ClassLoader expectedCL) {
		// Get expected type and if different from a match return false.
			if ((expectedType != null) && !expectedType.isAssignableFrom(actualClass))
					return false;

		// actualClass must not be null; there is no null check before this call.
		ClassLoader actualCL = actualClass.getClassLoader();

		// Classes of the bootstrap class loader are visible everywhere.
		if (actualCL == null) {
				return true;
		}

		// A match.
		if (isAncestor(actualCL, expectedCL)) {
				return true;
		}

		ClassLoader contextCL = Thread.currentThread().getContextClassLoader();

		// The app class loader may be both set as the latest user defined ClassLoader and
		// be set as the thread context class loader.
			if ((!isAncestor(actualCL, contextCL)) && (!isAncestor(actualCL, latestUserDefinedLoader())))
					return false;

		return true;
	}

/**
*
*  Method next 
*
*  Set the next ClassInfo object in a chain of ClassInfo objects.
*/	public void next(ClassInfo next) {
		this.next = next;
	}

/**
*
*  Method next 
*
*  Get to the next ClassInfo object in a chain of ClassInfo objects.
*/	public ClassInfo next() {
		return next;
	}
	
/**
*
*  Method getActualClass 
*
*  Get the actual Class this ClassInfo represents.
*/	public Class getActualClass() {
		return actualClass;
	}

/** 
*
*  Method isAncestor 
*
*  Returns true if ancestor is the child class loader or one of its parents.
*  A null ancestor (the bootstrap class loader) matches only a null child.
*/	private static boolean isAncestor(ClassLoader ancestor, ClassLoader child) {
		// The parent walk always ends with child null, so a null ancestor returns true for any
		// child. Callers only pass a non-null ancestor.
		while (child != null) {
			if (ancestor == child) {
				return true;
			}
			child = child.getParent();
		}
		return (ancestor == child);
	}

/**
*
*  Method latestUserDefinedLoader
*
*  Get the latest user defined class loader through the JDK method looked up at class load,
*  or null if it is not available.
*/	private static ClassLoader latestUserDefinedLoader() {
		if (latestLoaderMethod == null) {
			return null;
		} else {
			try {
				// Static method with no arguments, so both the receiver and the argument array are
				// null.
				return (ClassLoader) latestLoaderMethod.invoke(null, (Object[]) null);
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, thisClassName, "latestUserDefinedLoader:250",e);
				// Any reflective failure yields null, which matches then compares like any other
				// loader.
				return null; // Fail safe but do not stop processing.
			}
		}
	}

} // ClassInfo
