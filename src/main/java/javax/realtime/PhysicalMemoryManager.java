package javax.realtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static registry that maps memory type names to filters and records every mapped range in three
 * parallel arrays indexed alike.
 */
public final class PhysicalMemoryManager {

	/* These constants are used as memory type identifiers */
	public static final Object ALIGNED = new String("ALIGNED");
	public static final Object BYTESWAP = new String("BYTESWAP");
	public static final Object DMA = new String("DMA");
	public static final Object IO_PAGE = new String("IO_PAGE");
	public static final Object SHARED = new String("SHARED");
	
	/**
	 * The long lists hold (base, size) pairs at even indices, so 100 slots give room for 50
	 * ranges. pmflist uses the same even index as vlist, so its odd slots stay null.
	 */
	private static final int 		NLIST = 100;	// initial size of all lists, also the growth step
	/**
	 * A pair of (0, 0) marks a free slot. plist, vlist and pmflist at the same index describe one
	 * mapping. Slots are only freed together in unmap, so adds to plist and vlist land on the same
	 * index.
	 */
	private static long[] 							plist = new long[NLIST];
	private static long[] 							vlist = new long[NLIST];
	private static PhysicalMemoryTypeFilter[]		pmflist = new PhysicalMemoryTypeFilter[NLIST];

	// error codes returned by the internal map(PhysicalMemoryTypeFilter, long, long)
	private final static int				PMEM_IN_USE = -1;				
	/**
	 * map(PhysicalMemoryTypeFilter, long, long) also returns these two when findFree runs past
	 * the end of the address space.
	 */
	private final static int				VMEM_IN_USE = -2;
	private final static int				BASE_NOT_OKAY = -3;			
	private final static int				VBASE_NOT_OKAY = -4;		
	private final static int				PMEM_NOT_FOUND = -5;		
	private final static int				VMEM_NOT_FOUND = -6;
	private final static int				MEM_NOT_PRESENT = -7;		
	
	/**
	 * Holds type name to filter. Every access, including the mapping lists in map and unmap,
	 * synchronizes on this object.
	 */
	private static HashMap filterMap = new HashMap();
	// Keys are instances of AsyncEventHandler, values are ArrayLists of instances of PhysicalMemoryTypeFilter
	private static HashMap aehInsertionMap = new HashMap();
	/**
	 * Same layout as aehInsertionMap, for removal handlers.
	 */
	private static HashMap aehRemovalMap = new HashMap();
	
	/** Package only constructor.
	 */
	PhysicalMemoryManager() {
		
	}
	
	
	/** Determine if a physical memory range is removable
	 * 
	 * @param base Start address of the range
	 * @param size Length of the range
	 * @return True if the range is removable
	 */
	public static boolean isRemovable(long base, long size) {
		// Iterate through matching filters; if any return... 
		List filters = searchRegisteredFilters(base, size);
		// searchRegisteredFilters throws on a negative base or size. With no covering filter the
		// loop is skipped and the result is false.
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();			
			// ...true, the range is removable
			if (filter.isRemovable()) {
				return true;
			}
		}		
		// no matching filter that returned true, so range is not removable
		return false;
	}
	
	/** Determine if a physical memory range is removed
	 * 
	 * @param base Start address of the range
	 * @param size Length of the range
	 * @return True if the range is removed
	 */
	public static boolean isRemoved(long base, long size) {
		// Iterate through matching filters; if any return...
		List filters = searchRegisteredFilters(base, size);
		// One covering filter that reports the range absent is enough. With no covering filter the
		// result is false.
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
			// ...false, the range is not physically present, so range is removed
			if (!filter.isPresent(base, size)) {
				return true;
			}
		}
		// no matching filter that returned false, so range is not removed
		return false;
	}

	/**
	 * This method is used to register an event to be fired if new memory of any  
	 * of the types in the range specified have been inserted. The event, in 
	 * this case, is specified by the handler AsyncEventHandler.
	 * <p>If neither base nor size is negative, the range between base and 
	 * base+size is checked for removable types of physical memory and the 
	 * handler is registered with all of them.
	 * <p>If base or size is negative, the handler is unregistered from the 
	 * filters it was previously registered with through this method.
	 * 
	 * @param base	Requested start address of the specified memory type
	 * @param size	Requested size of the specified memory type
	 * @param handler Reference to the instance of AsyncEventHandler to be 
	 * released upon insertion
	 */
	public static synchronized void onInsertion(long base, long size, AsyncEventHandler handler) {		
		if(handler == null) {			
			throw new  IllegalArgumentException("Null AsyncEventHandler");			
		}
		// Possible values for base and size:
		// 1. base is positive and size is positive (usual case)
		// 2. base is negative and size is positive
		// 3. base is negative and size is negative 
		
		List aehList = (List)aehInsertionMap.get(handler);
		// Only a fully non-negative range registers. Any negative value unregisters, and does
		// nothing if the handler was never registered here.
		if ((size >= 0) && (base >= 0)) {
			List filters = searchRegisteredFilters(base, size);
			// Fails when no filter covers the range, and again below when none of the covering
			// filters is removable.
			if (filters.isEmpty()) {
				throw new IllegalArgumentException();
			}		
			boolean registered = false;
			Iterator iterator = filters.iterator();
			while (iterator.hasNext()) {
				PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
				if (filter.isRemovable()) {
					// The list is created only once a removable filter is found, and an existing
					// list is reused. Repeated calls can add the same filter again.
					if (aehList == null) {
						aehList = new ArrayList();
						aehInsertionMap.put(handler, aehList);
					} 
					filter.onInsertion(base, size, handler);
					aehList.add(filter);
					registered = true;
				}
			}
			if (!registered) { // no removable filters
				throw new IllegalArgumentException();
			}
		} else {
			// Either the base is < 0 or the size is < 0 then call remove on this handler
			if (aehList != null) {
				Iterator iterator = aehList.iterator();
				while (iterator.hasNext()) {
					PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
					// (-1, -1) tells the filter to drop this handler. The manager then forgets
					// it too.
					filter.onInsertion(-1, -1, handler);
				}
				aehInsertionMap.remove(handler);
			}		
		}		
	}
	
	/** This method is used to register an event to be fired if new memory of any of the 
	 * types in the range specified have been inserted. The event, in this case, is 
	 * specified by the event AsyncEvent. The event is registered with every removable 
	 * type of physical memory found in the range.
	 * 
	 * @param base Requested start address of the specified memory type
	 * @param size Requested size of the specified memory type
	 * @param event Reference to the instance of AsyncEvent to be released upon insertion
	 */
	public static void onInsertion(long base, long size, AsyncEvent event) {		
		if (event==null) {
			throw new IllegalArgumentException("Null AsyncEvent");
		}

		// Unlike the handler variant, there is no negative-range unregister path: a negative base
		// or size throws from searchRegisteredFilters.
		List filters = searchRegisteredFilters(base, size);
		if (filters.isEmpty()) {
			throw new IllegalArgumentException();
		}
		boolean registered = false;
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter) iterator.next();
			if (filter.isRemovable()) {
				filter.onInsertion(base, size, event);
				registered = true;
			}
		}
		if (!registered) { // no removable filters
			throw new IllegalArgumentException();
		}
	}
	
 	/**  
 	 * This method is used to unregister an event to be fired if new memory of all  
	 * the types in the range specified have been inserted. The event, in this case,  
	 * was specified in onInsertion by the event AsyncEvent.  
	 * 
	 * @param  base	Requested start address of the specified memory type
	 * @param size Requested size of the specified memory type
	 * @param  event Reference to the instance of AsyncEvent for which the events
	 * need to be triggered on memory insertion
	 * @return boolean if the call had any effect on conforming types of physical  
	 * 		  memory.
	 */
	public static boolean unregisterInsertionEvent(long base, long size, AsyncEvent event) {
		// Returns true if any removable covering filter dropped the event. A negative range throws
		// instead of returning false.
		List filters = searchRegisteredFilters(base, size);		
		boolean foundFilter = false;
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
			if (filter.isRemovable()) {				
				if(filter.unregisterInsertionEvent(base, size, event)){
					foundFilter = true; 
				}
			}
		}
		return foundFilter;
	}

	
	/** This method is used to register an event to be fired if memory of any of the 
	 * specified types have been removed. The event is specified by the handler AsyncEventHandler. 
	 * <p>If neither base nor size is negative, the range between base and base+size is 
	 * checked for removable types of physical memory and the handler is registered with 
	 * all of them.
	 * <p>If base or size is negative, the handler is unregistered from the filters it was 
	 * previously registered with through this method.
	 * 
	 * @param  base Requested start address of the specified memory type
	 * @param size Requested size of the specified memory type
	 * @param handler Reference to the instance of AsyncEventHandler to be released upon removal
	 */
	public static synchronized void onRemoval(long base, long size, AsyncEventHandler handler) {		
		if(handler == null) {
			throw new IllegalArgumentException("Null AsyncEventHandler");		
		}
		// Possible values for base and size:
		// 1. base is positive and size is positive (usual case)
		// 2. base is negative and size is positive
		// 3. base is negative and size is negative 
		
		List aehList = (List)aehRemovalMap.get(handler);
		if((size >= 0) && (base >= 0)) {
			List filters = searchRegisteredFilters(base, size);
			if (filters.isEmpty()) {
				throw new IllegalArgumentException();
			}		
			boolean registered = false;
			Iterator iterator = filters.iterator();
			while (iterator.hasNext()) {
				PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
				if (filter.isRemovable()) {
					if (aehList == null) {
						aehList = new ArrayList();
						aehRemovalMap.put(handler, aehList);
					} 
					filter.onRemoval(base, size, handler);
					aehList.add(filter);
					registered = true;
				}
			}
			if (!registered) { // no removable filters
				throw new IllegalArgumentException();
			}
		} else {
			// Either the base is < 0 or the size is < 0 then call remove on this handler
			if (aehList != null) {
				Iterator iterator = aehList.iterator();
				while (iterator.hasNext()) {
					PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
					filter.onRemoval(-1, -1, handler);
				}
				aehRemovalMap.remove(handler);
			}		
		}
	}
	
	 /**  This method is used to register an event to be fired if memory of any of the types in  
	 * the range specified have been removed. The event is specified by the AsyncEvent.  
	 * The event is registered with every removable type of physical memory found in 
	 * the range.
	 * 
	 * @param base Requested start address of the specified memory type
	 * @param size Requested size of the specified memory type
	 * @param event Reference to the instance of AsyncEvent to be released upon removal
	 */
	public static void onRemoval(long base, long size, AsyncEvent event) {			
		if(event == null) {
			throw new  IllegalArgumentException("Null AsyncEvent");
		}
			
		List filters = searchRegisteredFilters(base, size);
		if (filters.isEmpty()) {
			throw new IllegalArgumentException();
		}		
		boolean registered = false;
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
			if (filter.isRemovable()) {				
				filter.onRemoval(base, size, event);
				registered = true;
			}
		}
		if (!registered) { // no removable filters
			throw new IllegalArgumentException();
		}		
	}

	/**  
	 * This method is used to unregister an event to be fired if memory of all the types in  
	 * the range specified have been removed. The event, in this case, was specified in 
	 * onRemoval by the event AsyncEvent. 
	 * 
	 * @param base 	Requested start address of the specified memory type
	 * @param size	Requested size of the specified memory type
	 * @param event	Reference to the instance of AsyncEvent for which the events need 
	 * to be triggered on memory removal
	 * @return boolean if the call had any effect on conforming types of physical  
	 * 		  memory. 
	 */	
	public static boolean unregisterRemovalEvent(long base, long size, AsyncEvent event) {		
		List filters = searchRegisteredFilters(base, size);		
		boolean foundFilter = false;
		Iterator iterator = filters.iterator();
		while (iterator.hasNext()) {
			PhysicalMemoryTypeFilter filter = (PhysicalMemoryTypeFilter)iterator.next();
			if (filter.isRemovable()) {				
				if(filter.unregisterRemovalEvent(base, size, event)){
					foundFilter = true;
				}
			}
		}				
		return foundFilter;
	}
		
	/** Registers a filter with this manager under the given name of a type of 
	 * physical memory. A type of physical memory has at most one filter 
	 * associated with it, but a filter may have multiple types of physical 
	 * memory associated with it.
	 * 
	 * Throws: IllegalArgumentException: if name or filter is null, or name is an array. 
	 * SecurityException: call to the method is not allowed.  
	 * DuplicateFilterException: if a filter is already registered under name.
	 * @param name Name of the type of physical memory to register the filter under.
	 * @param filter Filter to be registered.
	 */	
	public static final void registerFilter(Object name, PhysicalMemoryTypeFilter filter) 
		throws DuplicateFilterException {

		// The security check comes before argument checks, so a denied caller gets
		// SecurityException even with null arguments.
		RealtimeSecurity manager = RealtimeSystem.getSecurityManager();
		if (manager!=null)  manager.checkSetFilter();

		// if any value is null, throw IllegalArgumentException
		if ((null==name) || (null==filter)) {
			throw new IllegalArgumentException("name or filter is null");
		}
		// we cannot allow arrays
		if (name.getClass().isArray()) {
			// An array name means "several types" to getRegisteredFilter and map, so it cannot be
			// a key itself.
			throw new IllegalArgumentException("name is an array object");
		}
		
		// The check and the put share one lock, so two concurrent registrations under one name
		// cannot both succeed.
		synchronized (filterMap) {
			// if the name is already a key in the map, throw DuplicateFilterException
			if (filterMap.containsKey(name)) {
				throw new DuplicateFilterException();
			}
			filterMap.put(name, filter);
		}
	}
	
	/** This method removes the specified name from the list, if present from this 
	 * PhysicalMemoryManager.
	 * 
	 * @param name Name of the type of physical memory to remove the filter from
	 */	
	public static final void removeFilter(Object name) {
		
		RealtimeSecurity manager = RealtimeSystem.getSecurityManager();
		if (manager!=null) {
			manager.checkSetFilter();
		}

		if (null==name) {
			throw new IllegalArgumentException("name is null");
		}
		
		synchronized(filterMap) {
			// Removing an absent name is a no-op. Ranges already mapped through the filter stay in
			// the lists.
			filterMap.remove(name);
		}
	}
	

	/** Return the filter, if any, registered to handle the named physical memory 
	 * type. To retrieve the default filter, use null as the identifier.
	 *
	 * @param name Name of the type of physical memory to retrieve the filter for. 
	 * @return Filter object if one is registered under the given name, null if not.
	 */
	static final PhysicalMemoryTypeFilter getRegisteredFilter(Object name){	
		
		synchronized (filterMap) {
			// - default filter
			PhysicalMemoryTypeFilter filter;
			// Null or an empty array selects whichever filter HashMap iteration yields first, or
			// null if none is registered.
			if (null==name || name.getClass().isArray() && ((Object[])name).length == 0){
				// introspect the map to get the filter
				Iterator iterator = filterMap.values().iterator();
				if (iterator.hasNext()) {
					filter = (PhysicalMemoryTypeFilter)iterator.next();
					return filter;
				}
				return null;
			}
			
			// - filter arrays
			if (name.getClass().isArray()) {
				// cast the name Object[]
				Object[] names = (Object[]) name;
				
				// first object
				filter = (PhysicalMemoryTypeFilter)filterMap.get(names[0]);
				// Every name must resolve to the same filter object. Otherwise the result is null.
				for (int i=1; i<names.length; i++) {
					PhysicalMemoryTypeFilter f = (PhysicalMemoryTypeFilter) filterMap.get(names[i]);
					if (f!=filter) {
						return null;
					}
				}
				return filter;
			}
			// single name
			return (PhysicalMemoryTypeFilter) filterMap.get(name);
		}	
	}

	/**
	 * A base of -1 stands for "any base", so only the size is printed.
	 */
	private static String rangeToString(long base, long size) {
		if (base == -1) {
			return "size=0x" + Long.toHexString(size);
		} else {
			return "base=0x" + Long.toHexString(base) + 
					",size=0x" + Long.toHexString(size);
		}
	}
	
	/**
	 * Ranges are half-open, so touching ranges do not overlap: (0x0, 0x10) and (0x10, 0x10) give
	 * 0x10 > 0x10, which is false. A free (0, 0) slot never overlaps a request with base >= 0.
	 */
	private static boolean overlap(long ubase,long usize, long base,long size) {
	
		if (ubase + usize > base && base + size > ubase) {
			return true;
		}
		return false;
	}
	
	/**
	 * Pushes base past every stored range it overlaps and rescans from the start until nothing
	 * overlaps. Example: stored (0x1000, 0x1000) and (0x2000, 0x800), request (0x1800, 0x100):
	 * 0x2000, then 0x2800. Returns -1 if the end overflows long.
	 */
	private static long findFree(long[] list, long base, long size) {
	
		for (int i = 0; i < list.length;) {
			if (overlap(list[i], list[i+1], base, size) == false) {
				i += 2;
				continue;
			}
			base = list[i] + list[i+1];
			if (base < 0) {
				return -1;
			}
			i = 0;
		}
		return base;
	}
	
	/* Return the index of list where the range was stored */
	private static int add(long[] list, long base, long size) {
	
		// Takes the first free pair. Throws when full, but map grows the lists whenever the last
		// pair is used, so a free pair remains.
		for (int i = 0; i < list.length; i += 2) {
			if ((list[i] == 0) && (list[i+1] == 0)) {
				list[i] = base;
				list[i+1] = size;
				return i;
			}
		}
		throw new IllegalArgumentException("PhysicalMemoryManager: No room to add " + 
									rangeToString(base, size));
	}

	/**
	 * All three lists grow together so their indices stay aligned. The new arrays come from
	 * immortal memory, so the static fields never refer to a shorter-lived memory area.
	 */
	private static void growLists() {
		
		long[] newplist;
		int len = plist.length;
		newplist =(long[])
				ImmortalMemory.instance().newArray(long.class, len + NLIST);
		System.arraycopy(plist, 0, newplist, 0, len);
		plist = newplist;

		long[] newvlist;
		len = vlist.length;
		newvlist =(long[])
			ImmortalMemory.instance().newArray(long.class, len + NLIST);		
		System.arraycopy(vlist, 0, newvlist, 0, len);
		vlist = newvlist;

		PhysicalMemoryTypeFilter[] newpmflist;
		len = pmflist.length;
		newpmflist =(PhysicalMemoryTypeFilter[])
			ImmortalMemory.instance().newArray
				 				(PhysicalMemoryTypeFilter.class, len + NLIST);
		System.arraycopy(pmflist, 0, newpmflist, 0, len);
		pmflist = newpmflist;
	}
	
	/* Return the index of list where the range was saved, or -1 if not found */
	private static int find(long[] list, long base, long size) {
	
		// Only an exact (base, size) pair matches. An overlapping range does not.
		for (int i = 0; i < list.length; i += 2) {
			if ((list[i] == base) && (list[i+1] == size)) {
				return i;
			}
		}
		return -1;
	}

	/* Return the index of list where the range was saved, or -1 if not found */
	private static int findOverlap(long[] list, long base, long size) {
	
		for (int i = 0; i < list.length; i += 2) {
			if (overlap(list[i], list[i+1], base, size)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of list where the range was removed */
	private static int remove(long[] list, long base, long size) {
	
		// Throws rather than returning -1, so unmap can index the other lists directly.
		int index = find(list, base, size);
		if (index != -1) {
			list[index] = 0;
			list[index+1] = 0;
			return index;
		} else {
			throw new IllegalArgumentException("PhysicalMemoryManager: " + 
										rangeToString(base, size) + " not found to remove");
		}
	}

	/**
	 * Returns the chosen virtual base (>= 0) or a negative code. base < 0 lets the manager pick
	 * the physical base.
	 */
	private static long map(PhysicalMemoryTypeFilter pmtf, long base, long size) {
	
		long freebase;
		if (base < 0) {
			long start = 0;
			long lastfreebase = -1;
			while (true) {
				// Alternates between the lowest base unused by the manager and the next base where
				// the filter has memory. The loop stops when both agree or the filter's proposal
				// comes back unchanged.
				freebase = findFree(plist, start, size);
				if (freebase == -1) {
					// No more free address space left.
					return PMEM_IN_USE;
				}
				if (freebase == lastfreebase) {
					break;
				}
				start = pmtf.find(freebase, size);
				if (start == -1) {
					return PMEM_NOT_FOUND;						
				}
				if (freebase == start) {
					break;
				}
				lastfreebase = start;
			}
		} else {
			// An explicit base must be free and must be exactly where the filter's memory starts.
			if (findOverlap(plist,base,size) >= 0) {
				return PMEM_IN_USE;
			}
			long start = pmtf.find(base, size);
			if (start == -1) {
				// Memory no longer available.
				return BASE_NOT_OKAY;
			}
			if (start != base) {
				/* this is inappropriate, can't pre-empt already mapped memory. */
				return BASE_NOT_OKAY;
			}
			freebase = base;
		}		

		// Checked on the chosen range, not the requested one. map(Object, ...) swallows this
		// SecurityException for all but the last filter.
		RealtimeSecurity manager = RealtimeSystem.getSecurityManager();
		if (manager!=null) {
			manager.checkAccessPhysicalRange(freebase, size);
		}

		long vbase = -1;
		if (vbase < 0) {
			// vbase starts at -1, so this always runs. The virtual base keeps the same offset from
			// the filter's virtual origin as the physical base has from its physical origin.
			// Example: find gives 0x8000, vFind gives 0x40000000, freebase 0x9000, so vbase is
			// 0x40001000.
			long startTmp = pmtf.find(0, size);
			vbase = pmtf.vFind(0, size) + (freebase - startTmp);
		} 
		long freevbase;
		// Reached only when that sum is negative.
		if (vbase < 0) {
			long vstart = 0;
			long lastvbase = -1;
			while (true) {
				freevbase = findFree(vlist, vstart, size);
				if (freevbase == -1) {
					// No more free address space left.
					return VMEM_IN_USE;
				}
				if (freevbase == lastvbase) {
					break;
				}
				vstart = pmtf.vFind(freevbase, size);
				if (vstart == -1) {
					return VMEM_NOT_FOUND;							
				}
				if (freevbase == vstart) {
					break;
				}
				lastvbase = vstart;
				// try again
			}
		} else {
			if (findOverlap(vlist,vbase,size) >= 0) {
				return VMEM_IN_USE;
			}
			long vstart = pmtf.vFind(vbase, size);
			if (vstart == -1) {
				// Memory no longer available.
				return VBASE_NOT_OKAY;
			}
			if (vstart != vbase) {
				/* this is inappropriate, can't pre-empt already mapped memory. */
				return VBASE_NOT_OKAY;
			}
			freevbase = vbase;
		}				
		pmtf.getVMAttributes();
		pmtf.getVMFlags();
		pmtf.initialize(freebase, freevbase, size);	
		
		// A range that is not present is returned as an error before anything is recorded in the
		// lists.
		if (!pmtf.isPresent(freebase, size)) {			
			return MEM_NOT_PRESENT;		
		}
		add(plist, freebase, size);
		// Both adds return the same index (see plist), so pmflist lines up with both.
		int index = add(vlist, freevbase, size);
		pmflist[index] = pmtf;
		// add takes the first free pair, so filling the last pair means the lists are full.
		// Growing now keeps a free pair for the next add.
		if (index+2 >= plist.length) {
			growLists();
		}
		return freevbase;
	}

	/**
	 * name may be null or an empty array (try every filter in turn), a single type name, or an
	 * array of names that must all map to one filter.
	 */
	static long map(Object name, long base, long size) {
		long ret = -1;

		synchronized(filterMap) {

			/* check if the range overlaps any currently mapped memory. */
			if (base >= 0) {
				int index = findOverlap(plist,base,size);
				if (index >= 0) {
					throw new MemoryInUseException ("request " + rangeToString(base, size) + 
										" overlaps " + rangeToString(plist[index], plist[index+1]) +
										" from " + pmflist[index]);
				}
			}
	
			PhysicalMemoryTypeFilter f = null;
	
			/* Iterate over filters */
			if (null != name) {
				if (name.getClass().isArray()) {
					Object[] args = (Object[])name;
					if (args.length > 0) {
						f = (PhysicalMemoryTypeFilter)filterMap.get(args[0]);
						if (null == f) {
							throw new UnsupportedPhysicalMemoryException(args[0].toString());
						}
						for (int i = 1; i < args.length; i++) {
							PhysicalMemoryTypeFilter fi = 
								(PhysicalMemoryTypeFilter)filterMap.get(args[i]);
							if (null == fi) {
								throw new UnsupportedPhysicalMemoryException(args[i].toString());
							}
							if (f != fi) {
								throw new MemoryTypeConflictException(args[0] + " " + args[i]);
							}
						}
					}
				} else {
					f = (PhysicalMemoryTypeFilter)filterMap.get(name);
					if (null == f) {
						throw new UnsupportedPhysicalMemoryException(name.toString());
					}
				}
			}
			if (null != f) {
				ret = map(f,base,size);
			} else {
				/* Iterate over all filters */
				Iterator iter = filterMap.values().iterator();
				if (iter.hasNext()) {
					while (iter.hasNext() && ret < 0) {
						f  = (PhysicalMemoryTypeFilter) iter.next();
						// When picking any base, a filter whose range is forbidden is skipped. The
						// last filter's SecurityException propagates.
						if (iter.hasNext() && base < 0) {
							/* don't let a forbidden range stop the map. */
							try {
								ret = map(f,base,size);
								continue;
							} catch (SecurityException e) {
								continue;
							}
						}
						ret = map(f,base,size);
					}
				} else {
					throw new UnsupportedPhysicalMemoryException("No PhysicalMemoryTypeFilters registered");
				}
			}
			// Codes come from the last filter tried, which f names in the message.
			if (ret == PMEM_IN_USE) {
				throw new MemoryInUseException ("in physical memory: request " + rangeToString(base, size) + " " + f);
			} else if (ret == VMEM_IN_USE) {
				throw new MemoryInUseException ("in virtual memory: request " + rangeToString(base, size) + " " + f);
			} else if (ret == PMEM_NOT_FOUND) {
				throw new OutOfMemoryError ("in physical memory: request " + rangeToString(base, size) + " " + f);
			} else if (ret == VMEM_NOT_FOUND) {
				throw new OutOfMemoryError ("in virtual memory: request " + rangeToString(base, size) + " " + f);
			} else if (ret == BASE_NOT_OKAY) {	
				throw new MemoryTypeConflictException (
									"physical base " + rangeToString(base, size) + " " + f);
			} else if (ret == VBASE_NOT_OKAY) {
				throw new MemoryTypeConflictException (
									"virtual base " + rangeToString(base, size) + " " + f);
			} else if(ret == MEM_NOT_PRESENT) {
				throw new MemoryTypeConflictException(
									"memory not present " + rangeToString(base, size) +
									" not present in " + f);
			}
		}
		return ret;
	}


	/**
	 * Needs the exact (vbase, size) pair that map recorded.
	 */
	static long findPhysical(long vbase, long size) {
		
		int index = find(vlist, vbase, size);
		if (index < 0) {
			throw new IllegalArgumentException("PhysicalMemoryManager: " + 
										"virtual address " + rangeToString(vbase, size) + " not found");
		}
		return plist[index];
	}

	/**
	 * Needs the exact pair returned by map. Clearing all three lists at one index keeps their
	 * slots aligned.
	 */
	static void unmap(long vbase, long size) {
		
		synchronized(filterMap) {
			
			int index = remove(vlist, vbase, size);
			plist[index] = plist[index+1] = 0;
			pmflist[index] = null;
		}
	}
	
	private static List searchRegisteredFilters(long base, long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is negative");
		} else if (base < 0) {
			throw new OffsetOutOfBoundsException("base is negative");	
		} else if ((base + size) < 0) {
			throw new SizeOutOfBoundsException("base+size is too big");
		} else {
			// Filters are collected under the lock, but callers query them after it is released.
			ArrayList matchingFilters = new ArrayList();
			synchronized (filterMap) {
				Iterator iterator = filterMap.values().iterator();
				while (iterator.hasNext()) {
					PhysicalMemoryTypeFilter filter = 
										(PhysicalMemoryTypeFilter)iterator.next();
					if (filter.contains(base, size)) {
						matchingFilters.add(filter);
					}
				}
			}
			return matchingFilters;				
		}
	}
	
	
}
