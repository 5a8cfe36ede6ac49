// Stand-in for the JVM vendor's marker interface: classes that implement it ask for transient allocation.
package com.ibm.jvm.classloader;

/** Empty marker interface. */
public interface TransientAllocation {
}
