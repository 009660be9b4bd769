/*
 * Wraps a reference to an object in scoped memory so it can be held from a memory area that could
 * not reference it directly. Storing a referent enters the object's scope and clearing it exits
 * it, keeping the two paired; wrappers allocated in immortal memory are recycled through a
 * lock-guarded free list.
 */
package javax.realtime;

class J9WrappedReference 
			implements  Timer.TimerReference, AsyncEventHandler.HandlerReference 
{
	/**
	 * Written only through the native field store in setScopeReference.
	 */
	private Object referent;
	private J9WrappedReference next;
	private boolean isCached;

	// Free list of cached references allocated in immortal memory
	private static J9WrappedReference immortalReferenceList;
	/**
	 * Computed once at class initialization for the native store.
	 */
	private static final int referenceFieldOffset = J9Utils.getFieldOffset(J9WrappedReference.class, "referent", "Ljava/lang/Object;");
	private static Object lock = new Object();
	
	/**
	 * True when refMA is not scoped, or when tempMA is that scope or lies in its scope chain.
	 */
	static boolean canReference(MemoryArea tempMA, MemoryArea refMA){
		if( !(refMA instanceof ScopedMemory) || canReferenceScoped(tempMA, (ScopedMemory)refMA) ){
			return true;
		}
		return false;
	}
	
	private static boolean canReferenceScoped(MemoryArea tempMA, ScopedMemory memoryArea){
		if( ! (tempMA instanceof ScopedMemory)){
			return false;
		}
		if(tempMA == memoryArea || memoryArea.inScopedChain(tempMA)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when no wrapper is needed, i.e. the target area is not scoped or tempMA can
	 * already reference it; otherwise it takes a wrapper in tempMA and points it at object.
	 */
	static J9WrappedReference getWrappedReference(MemoryArea tempMA, Object object, MemoryArea refMA) {
		if(refMA instanceof ScopedMemory){
			ScopedMemory scopedRefMA = (ScopedMemory)refMA;
			if(canReferenceScoped(tempMA, scopedRefMA)){
				return null;
			}
			J9WrappedReference wrappedRef = getReference(tempMA);
			wrappedRef.setScopeReference(object, scopedRefMA);
			return wrappedRef;
		}
		return null;
	}
	
	/**
	 * Only immortal memory reuses freed wrappers; other areas, or an empty list, allocate a new
	 * one.
	 */
	private static J9WrappedReference getReference(MemoryArea currentMemory) {
		if(currentMemory == ImmortalMemory.instance()){
			synchronized(lock){
				J9WrappedReference toReturn = immortalReferenceList;
				if(toReturn != null){
					immortalReferenceList = toReturn.next;
					return toReturn;
				}
			}
		}
		return createReference(currentMemory);
	}
	
	private static J9WrappedReference createReference(MemoryArea currentMemory){
		try{
			J9WrappedReference ref = (J9WrappedReference)currentMemory.newInstance(J9WrappedReference.class);
			// Only wrappers allocated in immortal memory go back to the free list in
			// removeReference.
			ref.isCached = (currentMemory == ImmortalMemory.instance());
			return ref;
		} catch (InstantiationException iex) {
			throw (RuntimeException) new RuntimeException().initCause(iex);
		} catch (IllegalAccessException iaex) {
			throw (RuntimeException) new RuntimeException().initCause(iaex);
		}		
	}
	
	void setScopeReference(Object object, ScopedMemory refMA){
		// Storing the same object again is a no-op, so its scope is not entered twice; a different
		// object first releases the old one, and null only releases.
		if(object == referent){
			return;
		}
		removeScopeReference();
		if(object != null){
			refMA.enterAllAreas();
			// Stores the referent natively through the field offset
			J9Utils.setReferenceField(this, referenceFieldOffset, object);
		}
	}
	
	void removeScopeReference(){
		if(referent != null){
			ScopedMemory refMA = (ScopedMemory)MemoryArea.getMemoryArea(referent);
			referent = null;
			refMA.exitAllAreas();
		}
	}


	public Timer getTimer() {
		return (Timer)referent;
	}

	public AsyncEventHandler getHandler() {
		return (AsyncEventHandler)referent;
	}

	/**
	 * Clears the referent and, for immortal wrappers, pushes this one onto the free list for
	 * getReference to reuse.
	 */
	public void removeReference() {
		removeScopeReference();
		if(isCached){
			synchronized(lock){
				next = immortalReferenceList;
				immortalReferenceList = this;
			}
		}
	}
	
	boolean isCached(){
		return isCached;
	}
}
