package com.ibm.rmi.javax.rmi;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * PortableRemoteObjectDelegate implementation supporting both IIOP
 * (tied) and JRMP remote objects.
 *
 * @see PortableRemoteObjectDelegate
 */

public class PortableRemoteObject
	implements PortableRemoteObjectDelegate
{

/**
 * Makes a remote object ready for remote communication.
 * The exportObject method performs the following steps:
 *
 *  1.  Load a Tie class associated with the class of the target.
 *
 *  2.  If the Tie class was not found, export the
 *       object using JRMP (UnicastRemoteObject).
 *
 *  3.  Otherwise, register the tie and target
 *       objects with javax.rmi.CORBA.Util.registerTarget.
 *
 * @param target the remote object to export
 * @exception RemoteException if the export fails or the object is already exported
 */
	public void exportObject(Remote target) throws RemoteException	{
	
		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.entry(4100L, this, "exportObject:92",
									  target == null ? null : target.getClass());
		}

		if(target == null) throw new NullPointerException("invalid argument to exportObject");

		// A second export of a target that already has a registered tie fails here, before a new
		// tie is loaded and registered.
		if (Util.getTie(target) != null) throw new ExportException(target.getClass().getName() + " already exported");

		// A loadable tie class decides the protocol: with a tie the object goes to IIOP, without
		// one it goes to JRMP.
		Tie tie = Utility.loadTie(target);

		if (tie != null) {
			Util.registerTarget(tie, target);
		} else {
			UnicastRemoteObject.exportObject(target);
		}

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.exit(4100L, this, "exportObject:129");
		}
		
	}

/**
 * Returns a stub for the given remote object. Stubs are returned
 * unchanged; for an exported server object the IIOP or JRMP stub
 * is returned.
 *
 * @param target the object for which a stub is needed
 * @exception NoSuchObjectException if the object is not exported
 */
	public Remote toStub(Remote target) throws NoSuchObjectException	{
	
		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.entry(4100L, this, "toStub:149",
									  target == null ? null : target.getClass());
		}

		Remote stub = null;

		if(target == null) throw new NullPointerException("invalid argument to toStub");

		// Stubs of every kind are already client-side references, so they are returned unchanged
		// and no tie lookup is done.
		if (target instanceof Stub || target instanceof DynamicStub || target instanceof RemoteStub) {
			if ( ORBRas.isTrcLogging ) {
				ORBRas.orbTrcLogger.exit(4100L, this, "toStub:166",
										  target.getClass());
			}
			return target;
		}

		//
		// Otherwise, it is an exported java object
		// or an unexported java object.
		//

		Tie tie = Util.getTie(target);

		if (tie != null)
			stub = Utility.loadStub(tie,null,null,true);
		else {
			// A tie class exists but no tie is registered, so the object is tied but not exported.
			// The freshly loaded tie's cached stub is purged, stub stays null and the exception
			// below is thrown.
			Tie realTie = Utility.loadTie(target);  // Is this a tied java object...
			if (realTie == null) {
				stub = JDKBridge.getJRMPStub(target);
			} else {
				// Make sure we purge any reference to the tie. 
				Utility.purgeStubForTie(realTie);
			}
		}

		if (stub == null) throw new NoSuchObjectException("object ("+target.getClass()+") not exported");

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.exit(4100L, this, "toStub:206", stub.getClass());
		}

		return stub;
		
	}

/**
 * Deregisters a target from the runtime.
 * The unexportObject method performs the following steps:
 *
 *  1.   If the target has a registered tie, unexports it
 *        and purges the stub cached for the tie.
 *
 *  2.   Otherwise, if the target is a tied object that was never
 *        exported, fails; else unexports it from JRMP.
 *
 * @param target the remote object being unexported.
 * @exception NoSuchObjectException if the object is a stub or is not
 * currently exported.
 */
	public  void unexportObject(Remote target) throws NoSuchObjectException	{
	
		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:226",
									  target == null ? null : target.getClass());
		}

		if(target == null) throw new NullPointerException("invalid argument to unexportObject");

		// Only server objects hold an export; a stub has nothing to unexport.
		if (target instanceof Stub || target instanceof DynamicStub || target instanceof RemoteStub) {
			throw new NoSuchObjectException(target.getClass()+": can only unexport a server object.");
		}

		//
		// Otherwise, it is an exported java object
		// or an unexported java object.
		//

		Tie tie = Util.getTie(target);

		if (tie != null) {
			// The cached stub is purged after the unexport so a later toStub cannot return a stub
			// for the released tie.
			Util.unexportObject(target);
			Utility.purgeStubForTie(tie);
		} else 	{
			Tie realTie = Utility.loadTie(target);  // Is this a tied java object...
			// Tied but never exported: the tie loaded just for this check has its stub purged, and
			// the call fails instead of falling through to JRMP.
			if (realTie != null) {  // yes
				Utility.purgeStubForTie(realTie);
				throw new NoSuchObjectException("Object ("+target.getClass()+") not exported.");
			} else {
                JDKBridge.unexportJRMP(target);
            }
		}

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:280");
		}
	}

/**
 * Checks to ensure that an object of a remote or abstract interface
 * type can be cast to a desired type. This involves one of:
 *
 *  1.  returning the object itself if it is already assignable
 *       to the desired type.
 *
 *  2.  loading a local stub for the servant of a local IIOP stub.
 *
 *  3.  Calling _is_a with the repository id of the desired type
 *       and loading a stub if successful.
 *
 * In all cases, if the narrow fails, a ClassCastException is
 * thrown.
 *
 * @param target object to be narrowed
 * @param narrowType types of desired result
 * @exception ClassCastException could not be narrowed.
 */
	public Object	narrow(Object target, Class narrowType) throws ClassCastException 	{

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.entry(4100L, this, "narrow:298",
									  target == null ? null : target.getClass(),narrowType);
		}

		Object returnValue = null;

		// A null target narrows to null without error, even when narrowType is null, because this
		// check comes first.
		if(target == null) return null;

		if(narrowType == null) throw new NullPointerException("invalid second argument to narrow");

		Class oClass = target.getClass();

		try {
			if (narrowType.isAssignableFrom(oClass)) {
				returnValue = target;

			} else {

				// Serializable and Externalizable are never narrowed through a remote check; a
				// target not already assignable to them fails.
				if (narrowType.isInterface() && narrowType != java.io.Serializable.class && narrowType != java.io.Externalizable.class) {

					// A target that is not an ObjectImpl or DynamicStub throws ClassCastException
					// here, which the handler below logs and rethrows.
					ObjectImpl objectImpl = getObjectImpl(target);

					// A local IIOP stub can be turned into a stub over the servant in this process
					// without the remote _is_a call below.
					if ((objectImpl instanceof Stub) && objectImpl._is_local()) {
						//
						// Check to see if this is possibly a locally
						// available IIOP stub.
						//

						Delegate d = objectImpl._get_delegate();

						if (d instanceof com.ibm.CORBA.iiop.Delegate) {
							returnValue = Utility.loadStub(((com.ibm.CORBA.iiop.Delegate) d).getCorbaServant(), null, narrowType, null, false);
						}
					}

					// _is_a is only asked when the local path produced nothing; it may go over the
					// wire.
					if (returnValue == null && objectImpl._is_a(RepositoryId.createForAnyType(narrowType))) {
						try {
							returnValue = Utility.loadStub(objectImpl, narrowType);
						} catch (ClassNotFoundException e) {
							throw new ClassCastException("Unable to load class: "+e.getMessage());
						}
					}

				}
			}

		} catch (ClassCastException e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "narrow:379",e);
			throw e;
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "narrow:385",e);
			returnValue = null;
		}

		if (returnValue == null) throw new ClassCastException("cannot cast "+target.getClass()+" to "+narrowType);

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.exit(4100L, this, "narrow:397");
		}

		return returnValue;
	}

/**
 * Connects the target to the ORB the source is connected to.
 *
 * The ORB is taken from the source (a stub, a dynamic stub or the
 * tie of an exported servant). An IIOP target stub is connected to
 * that ORB; an IIOP target tie gets the ORB set unless it is
 * already connected to a different ORB. Mixing a JRMP source with
 * an IIOP target, or the other way round, fails.
 *
 * @param target first parameter
 * @param source second parameter
 * @exception RemoteException if the objects cannot be connected
 */	public void connect(Remote target, Remote source) throws RemoteException 	{
	
		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.entry(4100L, this, "connect:421",
									  target == null ? null : target.getClass(),
									  source == null ? null : source.getClass());
		}
		
		if(target == null) throw new NullPointerException("invalid first argument to connect");

		if(source == null) throw new NullPointerException("invalid second argument to connect");

		ORB orb = null;

		try
		{
			// The source's ORB decides the protocol; orb still null after this block means the
			// source is JRMP.
			if (source instanceof  ObjectImpl ) {

				orb = ((ObjectImpl) source)._orb();

			} else if (source instanceof DynamicStub)	{
				orb = ((DynamicStub) source).getStub()._orb();
			} else {

				// For a server object, take the ORB from its tie.
				Tie tieSource = Util.getTie(source);
				// With no registered tie and no tie class, the source is treated as a JRMP object
				// and orb stays null.
				if (tieSource == null) {
					Tie tie = Utility.loadTie(source);  // Is this a tied java object...
					if (tie != null) {
						Utility.purgeStubForTie(tie);
						throw new RemoteException("source ("+source.getClass()+") object not exported");
					}
				} else {
					orb = tieSource.orb();
				}
			}
		} catch (SystemException t) {
			ORBRas.orbTrcLogger.exception(4104L, this, "connect:472",t);
			throw new RemoteException("source ("+source.getClass()+") object not connected");
		}

        boolean isIIOPTarget = false;
		Tie tieTarget = null;
		// RemoteStub is tested first so a JRMP stub is never treated as IIOP.
		if (target instanceof RemoteStub)  {
			isIIOPTarget = false;
		} else if ((target instanceof Stub) || (target instanceof DynamicStub)) {
			isIIOPTarget = true;
		} else {
			tieTarget = Util.getTie(target);
			// A registered tie marks an exported IIOP servant; tieTarget then stays set, so the tie
			// branch below is taken instead of the stub branch.
			if (tieTarget != null) {
			    isIIOPTarget = true;
            } else {
				tieTarget = Utility.loadTie(target);
				if (tieTarget != null) {
					Utility.purgeStubForTie(tieTarget);
					throw new RemoteException("target ("+target.getClass()+") servant not exported");
				} else {
					isIIOPTarget = false;
				}
			}
		}

		if (isIIOPTarget) {
			if (orb == null) throw new RemoteException("source ("+source.getClass()+") object is JRMP, target ("+target.getClass()+") is IIOP");
			try {

				if (tieTarget == null) {
					if (target instanceof DynamicStub) ((DynamicStub)target).getStub().connect(orb);
					else ((Stub) target).connect(orb);
				} else {

					// A tie already bound to the same ORB is left as is; one
					// bound to another ORB fails. If asking the tie for its
					// ORB throws, the tie is not connected yet and gets the ORB.
					try
					{
						// Same ORB: nothing to do, and the method returns here before the exit
						// trace.
						if (tieTarget.orb() == orb)  // see if orb is connected?
							return;
						else
							throw new RemoteException("target ("+target.getClass()+") object was already connected");
					} catch (SystemException t) {
						if ( ORBRas.isTrcLogging ) ORBRas.orbTrcLogger.trace(8208L, this, "connect:576", t.toString());
						// orb() throwing means the tie has no ORB yet, so it is bound to the
						// source's ORB.
						tieTarget.orb(orb);
					}
				}
			} catch (SystemException t) {
				// A SystemException from connecting a stub is reported as already connected.
				ORBRas.orbTrcLogger.exception(4104L, this, "connect:593",t);
				throw new RemoteException("target ("+target.getClass()+") object was already connected");
			}
		} else {  // JRMP target
			// A JRMP target cannot be connected to a source that has an ORB.
			if (orb != null) throw new RemoteException("source ("+source.getClass()+") object exported to IIOP, target ("+target.getClass()+") is JRMP");
		}

		if ( ORBRas.isTrcLogging ) {
			ORBRas.orbTrcLogger.exit(4100L, this, "connect:605");
		}
	}

	private ObjectImpl getObjectImpl(Object target) {
		// Only DynamicStub is unwrapped; anything else must itself be an ObjectImpl.
		return (target instanceof DynamicStub) ? ((DynamicStub)target).getStub() : (ObjectImpl) target;
	}

}
