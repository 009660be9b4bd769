/*
 * Records the memory areas a thread has entered in a compact short array: heap and immortal get
 * negative codes, scoped areas are stored as nesting depths and resolved through the innermost
 * scope held in topScope, and other areas are indexes into a separate array. forkStack opens a new
 * segment above a STACK_BASE separator, either for a heap, immortal or other area, or for a scoped
 * area already in the current segment. restoreStack, given the top scope that forkStack returned,
 * drops back to the previous segment. Lookups such as top, isAreaInScope, indexOf and
 * findMemoryAreaFromRef see only the current segment, from stackBase up to stackDepth entries.
 * enterAllAreas and exitAllAreas use scopeStackState so the scoped chain is entered and exited at
 * most once per state change.
 */
package javax.realtime;

/** 
 * Stack of the memory areas entered by a thread, including the scoped memory chain.
 */
class ScopeStack 
{
    private boolean DEBUGSTACK = false;
    
    /**
     * Innermost scoped area of the current segment; every non-negative stack entry is a depth
     * resolved through its getValidScope, so this must change whenever a scoped entry is pushed or
     * popped.
     */
    private ScopedMemory topScope;
    private static final int topScopeFieldOffset = J9Utils.getFieldOffset(ScopeStack.class, "topScope", "Ljavax/realtime/ScopedMemory;");
    private int stackDepth;
    private int stackBase;
    private short [] stack;
    private MemoryArea[] nonScopeStack;
    private short nonScopeDepth;
    /**
     * Memory area current when this stack was built; grown arrays are allocated in it rather than
     * in whatever area is current at the time of growth.
     */
    final MemoryArea from = RealtimeThread.getCurrentMemoryArea();
    /**
     * When set, enterAllAreas and exitAllAreas treat the top scope specially, but only while the
     * current segment is the base one (stackBase 0).
     */
    boolean skipEnterTopScope;
    
    private static final int INITIAL_SIZE = 10;
    private static final int INCREMENT = 10;
    /**
     * Codes in stack: -1 immortal, -2 heap, -3 segment separator; a code below -3 means
     * nonScopeStack[-4 - code], so code -4 is slot 0 and -5 is slot 1.
     */
    private static final int IMMORTAL_MEMORY = -1;
    private static final int HEAP_MEMORY = -2; 
    private static final int STACK_BASE = -3;
    private static final int NON_SCOPE_INITIAL_SIZE = 10;
    private static final int NON_SCOPE_INCREMENT = 10;
    
    // Whether the scoped areas of this stack have been entered or exited
    private int scopeStackState;
    /**
     * NO_AREAS_ENTERED lets enterAllAreas enter the chain once; EXITED_ALL_AREAS makes both
     * enterAllAreas and later exitAllAreas do nothing.
     */
    private static final int NO_AREAS_ENTERED = 0;
    private static final int ALL_AREAS_ENTERED = 1;
    private static final int EXITED_ALL_AREAS = 2;

    /**
     * Sizes the arrays to the other stack's depth plus 10 spare slots; the non-scope array is only
     * allocated when the other stack holds such areas.
     */
    ScopeStack(ScopeStack other) {
        if(other.nonScopeDepth>0){
        	init(other.stackDepth + INITIAL_SIZE, other.nonScopeDepth + NON_SCOPE_INITIAL_SIZE);
        }else{
        	init(other.stackDepth + INITIAL_SIZE);
        }
        init(other);
    }

    /**
     * Copies only the other stack's current segment, rebased to 0, so earlier forked segments are
     * dropped; the whole live part of the non-scope array is copied, because codes index it from
     * slot 0.
     */
    private ScopeStack init(ScopeStack other){
        stackBase = 0;
        stackDepth = other.stackDepth;
        for (int i = 0; i < stackDepth; i++) {
            stack[i] = other.stack[other.stackBase + i];
        }
        setTopScope(other.topScope);
        if(other.nonScopeDepth>0) {
        	nonScopeDepth= other.nonScopeDepth;
        	System.arraycopy(other.nonScopeStack, 0, nonScopeStack, 0, nonScopeDepth);
        }
        scopeStackState = other.scopeStackState; 
        if(DEBUGSTACK){
            System.out.println("new scope stack from " + other + " " + this);
        }        
        return this;
    }

    ScopeStack(MemoryArea initialArea) {
        init(INITIAL_SIZE);
        pushArea(initialArea);
        if(DEBUGSTACK){
            System.out.println("new scope stack from " + initialArea + " " + this);
        }
    }

    private void init(int size) {
        stack = new short[size];
    }

    private void init(int size, int nonScopeSize) {
        stack = new short[size];
        nonScopeStack=new MemoryArea[nonScopeSize];
    }

    /**
     * With null, returns a fresh copy of this stack; otherwise grows the given stack so it can
     * hold this stack's entries and overwrites it with them, reusing its arrays.
     */
    ScopeStack set(ScopeStack otherScopeStack) {
    	//new copied ScopeStack
        if (otherScopeStack == null) {
            return new ScopeStack(this);
        }
        otherScopeStack.growStack(stackDepth +INCREMENT  - otherScopeStack.stackDepth);
        //grow the otherScopeStack.nonScopeStack
        if(nonScopeStack!=null) {
        	int increment=nonScopeDepth +NON_SCOPE_INCREMENT;
        	if(nonScopeStack!=null) {
        		increment-=otherScopeStack.nonScopeDepth;
        	}
        	otherScopeStack.growNonScope(increment);
        }
        return otherScopeStack.init(this);
    }

    /**
     * Grows only when the entries from 0 up to the current top plus extras would not fit; the new
     * array gets 10 more slots than needed and keeps all old entries, including earlier segments.
     */
    private void growStack(int extras) {
        if ((stackBase + stackDepth + extras) > stack.length) {
            MemoryArea.getMemoryArea(stack);
            short [] newStack = from.newShortArray(stackBase + stackDepth + extras + INCREMENT);
            System.arraycopy(stack, 0, newStack, 0, stack.length);
            stack = newStack;
        }
    }
    
    /**
     * Ensures at least increment free slots above nonScopeDepth, allocating increment plus 10 when
     * none exist; only the live entries are copied.
     */
    public void growNonScope(int increment){
    	if(nonScopeStack==null){
    		nonScopeStack=from.newMemoryAreaArray(increment + NON_SCOPE_INCREMENT);
    	}else if((nonScopeStack.length - nonScopeDepth)<increment){
    		MemoryArea.getMemoryArea(nonScopeStack);
    		MemoryArea[] newNonScopeStack=from.newMemoryAreaArray(nonScopeDepth +increment + NON_SCOPE_INCREMENT);
    		System.arraycopy(nonScopeStack, 0, newNonScopeStack, 0, nonScopeDepth);
    		nonScopeStack=newNonScopeStack;
        }
    }
    
    /**
     * Heap and immortal push fixed codes, other non-scoped areas go into nonScopeStack, and a
     * scoped area becomes the new top scope with its depth stored; for example, the first
     * non-scoped area lands in slot 0 and is stored as -4.
     */
    void pushArea(MemoryArea ma) {
        if (ma == null) {throw new NullPointerException();}
        growStack(1);
        if (ma instanceof HeapMemory) {
            stack[stackBase + stackDepth++] = HEAP_MEMORY;
        } else if (ma instanceof ImmortalMemory) {
            stack[stackBase + stackDepth++] = IMMORTAL_MEMORY;
        } else if (!(ma instanceof ScopedMemory)){
        	//sets an extra stack for the non-scoped memory areas
        	growNonScope(1);
        	nonScopeStack[nonScopeDepth++] = ma;
        	stack[stackBase +stackDepth++] = (short)(STACK_BASE-nonScopeDepth);
        }else {
            ScopedMemory area=(ScopedMemory)ma;
            setTopScope(area);
            stack[stackBase + stackDepth++] = (short) topScope.getDepth();         
        }
    }
    
    /**
     * Separator entries map to null; a scoped depth also gives null when there is no top scope.
     */
    MemoryArea convertIndex(short index) {
        switch (index) {
        case STACK_BASE:
        	return null;
        case HEAP_MEMORY:
            return HeapMemory.instance();
        case IMMORTAL_MEMORY:
            return ImmortalMemory.instance();
        default:
            if (index < STACK_BASE) {
            	//convert stack index from global stack to non-scoped stack
                return nonScopeStack[STACK_BASE-index-1];
            }else{
            	//convert stack index to scoped memory area
            	return (topScope == null) ? null : topScope.getValidScope(index);
            }
        }
    }

    /**
     * Searches the current segment from the top down and returns the first area whose
     * memorySpaceRef matches, or null.
     */
    MemoryArea findMemoryAreaFromRef(long memRef) {
        for (int i = stackDepth; i-- > 0;) {
            MemoryArea ma = convertIndex(stack[stackBase + i]);
            if (ma!= null && ma.memorySpaceRef == memRef) {
                return ma;
            }
        }
        return null;
    }
    
    /**
     * Resolves the popped entry before updating topScope, since resolving a scoped depth needs the
     * old top scope; popping depth 2 makes the scope at depth 1 the top, and popping depth 0
     * leaves no top scope.
     */
    MemoryArea popArea() {
        short top = stack[stackBase + --stackDepth];
        MemoryArea topMA = convertIndex(top);
        if (top > 0) {
            setTopScope((ScopedMemory)topScope.getValidScope(top-1));
        }else if(top==0) {
        	setTopScope(null);
        }else if(top<STACK_BASE) {
        	nonScopeDepth--;
        }
        return topMA;
    }
    
    void popAllAreas() {
        while (stackDepth > 0){
        	popArea();
        }
    }
    
    /**
     * Returns null on an empty segment, for example right after restoreStack has dropped back to
     * an empty one.
     */
    MemoryArea top() {
        if (stackDepth == 0) {
            return null;
        }
        return convertIndex(stack[stackBase + stackDepth -1]);
    }

    /**
     * Returns the number of MemoryAreas on the stack represented by this ScopeStack
     * This has a following invariant:
     *    getScopedDepth() <= getDepth()
     * where when getScopedDepth()==getDepth() then all MemoryAreas on the stack are Scoped
     * @return int 
     */
    int getDepth() {
        return stackDepth;
    }

    /**
     * Returns the number of Scoped MemoryAreas on the stack represented by this ScopeStack.
     *
     * @return the scoped depth of the top scope plus one, or 0 if there is none
     */
    int getScopedDepth() {
        return (topScope == null) ? 0 : topScope.getDepth() + 1;
    }
    
    ScopedMemory getOuterScope(){
    	return topScope;
    }

    /**
     * @return A new ScopeStack, a copy of this one except the state is marked as no areas entered, which
     *         means an enterAllAreas has to be done before running in the scoped memory
     */
    ScopeStack inherit() {
        ScopeStack clone = new ScopeStack(this);
        clone.scopeStackState = NO_AREAS_ENTERED;
        return clone;
    }

    /**
     * Returns true only on the first transition from NO_AREAS_ENTERED; with skipEnterTopScope on
     * the base segment, only the parent's scoped chain is entered and the top scope itself is left
     * alone.
     */
    boolean enterAllAreas() {
        if(DEBUGSTACK) {
            System.out.println("enterAllAreas " + this);
        } 
        switch (scopeStackState) {
        case NO_AREAS_ENTERED:
            if (topScope != null) {
                if((stackBase == 0) && skipEnterTopScope){
                	//skip entering the top scope itself
                	MemoryArea parent = topScope.getParent();
                	if(parent instanceof ScopedMemory){
                		((ScopedMemory)parent).enterAllAreas();
                	}
                }else{
                	topScope.enterAllAreas();
                }
            }
            scopeStackState = ALL_AREAS_ENTERED;
            return true;
        case ALL_AREAS_ENTERED:
            return false;
        }
        return false;
    }

    /**
     * Does nothing while there is no top scope, and the state stays unchanged in that case.
     */
    void exitAllAreas() {
        if(DEBUGSTACK) {
            System.out.println("exitAllAreas " + this);
        }
        if (topScope != null) {
            switch (scopeStackState) {
            case ALL_AREAS_ENTERED:
                // Raises the top scope's count before exiting the whole chain, matching the enter
                // that enterAllAreas skipped under the same condition.
                if ((stackBase == 0) && skipEnterTopScope){
                    topScope.incReferenceCount();
                }
                topScope.exitAllAreas();
                scopeStackState = EXITED_ALL_AREAS;
                break;
            case NO_AREAS_ENTERED:
                // Nothing was entered, so only the top scope's count is lowered and no chain exit
                // happens.
                if ((stackBase == 0) && skipEnterTopScope){
                	topScope.decReferenceCount();
                }
                scopeStackState = EXITED_ALL_AREAS;
                break;
            }
        }
    }

    /**
     * Returns the previous top scope, which must be passed to restoreStack to undo the fork;
     * throws InaccessibleAreaException when a scoped target is not in the current segment.
     */
    ScopedMemory forkStack(MemoryArea targetArea) throws InaccessibleAreaException {
        if(DEBUGSTACK) {
            System.out.println("About to fork using area "+ targetArea + " " + this.toString());
        }
        ScopedMemory oldTopScope = topScope;
        
        //forkStack for non-scoped MemoryAreas (HeapMemory, ImmortalMemory) always succeeds
        if (targetArea instanceof HeapMemory) {
            // Two slots are needed: one for the separator and one for the new base entry.
            growStack(2);
            stack[stackBase + stackDepth++] = STACK_BASE;
            stackBase += stackDepth;
            stackDepth = 0;
            setTopScope(null);
            stack[stackBase + stackDepth++] = HEAP_MEMORY;
            
        } else if (targetArea instanceof ImmortalMemory) {
            growStack(2);
            stack[stackBase + stackDepth++] = STACK_BASE;
            stackBase += stackDepth;
            stackDepth = 0;
            setTopScope(null);
            stack[stackBase + stackDepth++] = IMMORTAL_MEMORY;
        } else if(!(targetArea instanceof ScopedMemory)) {
        	//forks on other non-scoped memories
            growStack(2);
            growNonScope(1);
            stack[stackBase + stackDepth++] = STACK_BASE;
            stackBase += stackDepth;
            stackDepth = 0;
            setTopScope(null);
            pushArea(targetArea);         
        }else{
        	// Bottom-up search of the current segment. topScopeDepth ends as the last scoped depth
        	// seen, up to and including the match.
        	int markBase = -1; //	mark where we got a match
            short topScopeDepth = -1;
        	// The search stops at the first match. For a segment [heap, 0, 1, 2] and a target at
        	// depth 1, it matches at i = 2 with topScopeDepth 1, so three entries are copied above
        	// a new separator.
        	for (int i = 0; i < stackDepth && markBase < 0; i++) {
                short entry = stack[stackBase + i];
                
                //search for a existing valid Scoped Memory area from scope stack
                if (entry >= 0) {
                    topScopeDepth = entry;
                    if (topScope.getValidScope(entry) == targetArea) {
                        markBase = i;
                    }
                }
            }
            // the target scope has to be on the current scope stack
            if (markBase < 0) {
                // Throw inaccessable
            	String areaName=targetArea.toString();
            	String message=new String(areaName.toCharArray());
                throw new InaccessibleAreaException(message);
            } else {
                //copy the stack up to the target scope above a new base
                growStack(markBase + 2);
                if(DEBUGSTACK){
                    System.out.println("pos = " + markBase);
                }
              stack[stackBase + stackDepth] = STACK_BASE;
              for (int i = 0; i < markBase + 1; i++) {
                 stack[stackBase + stackDepth + 1 + i] = stack[stackBase + i];
              }
              stackBase = stackBase + stackDepth + 1;
              stackDepth = markBase + 1;
              if(DEBUGSTACK){
                  System.out.println("depth = " + stackDepth);
              }
              if(DEBUGSTACK){
                  System.out.println("base = " + stackBase);
              }
              // topScopeDepth stays -1 only if no scoped entry came before the match, and then
              // there is no top scope.
              if (topScopeDepth >= 0) {
                  setTopScope((ScopedMemory) topScope.getValidScope(topScopeDepth));
              } else {
                  setTopScope(null);
              }
            }
        }

        if(topScope != null) {
            //entering all Memory areas in ScopedChain
            topScope.enterAllAreas();
        }
        if(DEBUGSTACK){
            System.out.println("Done fork returning area "+ oldTopScope + " " + this.toString()); 
        }
        return oldTopScope;
    }

    /**
     * Exits the forked chain, then searches down from the separator for the previous separator or
     * index 0. For example, with [heap, sep, immortal] and base 2, the search reaches index 0, so
     * base becomes 0 and depth becomes 1.
     */
    void restoreStack(ScopedMemory oldTopScope) {
        if(DEBUGSTACK){
            System.out.println("About to restore using area "+ oldTopScope + " " + this.toString()); 
        }
        if(topScope!=null)
        	topScope.exitAllAreas();
        setTopScope(oldTopScope);
        int separator = stackBase - 1; // the STACK_BASE entry below the current base
        int lastTop = separator;
        while (--lastTop >= 0) {
            if (stack[lastTop] == STACK_BASE) {
                stackBase = lastTop + 1;
                break;
            } else if (lastTop == 0) {
                stackBase = 0;
                break;
            }
        }
        stackDepth = separator - stackBase;
        if(DEBUGSTACK){
            System.out.println("Done restore new top "+ topScope + " " + this.toString()); 
        }
    }
    
    /**
     * Index is relative to stackBase and counted from the bottom; areas are compared by identity,
     * and -1 means the area is not in the current segment.
     */
    int indexOf(MemoryArea ma){
	for(int i=0;i<stackDepth;i++){
            MemoryArea valid=convertIndex(stack[stackBase+i]);
            if(valid==ma)
            	return i;
        }
	return -1;
    }

    MemoryArea getAreaAtIndex(int index){
        if(index>=stackDepth)
            return null;
	return convertIndex(stack[stackBase+index]);
    }

    /**
     * Prints every entry from index 0, with ';' marking the current base, then the skip flag, the
     * state, and the areas listed top to bottom.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer("ScopeStack depth ").append(stackDepth).append(" base ").append(stackBase).append(" [");
        for(int i = 0; i < stackBase+stackDepth; i++) {
            if (i > 0) {
                sb.append((i == stackBase) ? ';' : ',');
            }
            sb.append( stack[i] );
        }
        sb.append(']');
        sb.append(skipEnterTopScope);
        sb.append(' ');
        sb.append(scopeStackState);
        sb.append("\n ");
        for(int i=stackDepth+stackBase;i-->0;){
        	sb.append(convertIndex(stack[i])).append("\n ");
        }
        return sb.toString();
    }

    void checkAreaInScope(MemoryArea ma) throws InaccessibleAreaException {
        if (!isAreaInScope(ma)) {
            throw new InaccessibleAreaException(ma.toString());
        }
    }

    /**
     * Compares by identity within the current segment only, so areas in earlier segments count as
     * out of scope.
     */
    boolean isAreaInScope(MemoryArea ma) {
        for (int i = stackDepth; i-- > 0;) {
            MemoryArea valid = convertIndex(stack[stackBase + i]);
            if (valid == ma) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is assigned directly; a non-null scope is written through J9Utils.setReferenceField at
     * the offset looked up once for topScope.
     */
    private void setTopScope(ScopedMemory newTopScope) {
        if (newTopScope == null) {
            topScope = newTopScope;
        } else {
            J9Utils.setReferenceField(this, topScopeFieldOffset, newTopScope);
        }
    }

    // For alloc time, they need to check if the stack only has hmm/im for coercing
    public boolean isDepthOne() {
        return(stackDepth == 1); 
    }
    /**
     * True only when the current segment holds exactly one entry and that entry is heap or
     * immortal.
     */
    public boolean canCoerceTop(){
        return (stackDepth == 1 && (stack[stackBase] == IMMORTAL_MEMORY || stack[stackBase] == HEAP_MEMORY));
    }

    /**
     * Overwrites the base entry without checking its kind; canCoerceTop tells whether that entry
     * is currently heap or immortal.
     */
    public void coerceTopToImmortal() {
        stack[stackBase] = IMMORTAL_MEMORY;    
    }
    
    public void coerceTopToHeap() {
        stack[stackBase]= HEAP_MEMORY;     
    }
}
