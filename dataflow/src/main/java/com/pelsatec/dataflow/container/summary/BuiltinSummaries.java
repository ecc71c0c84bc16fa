/*
 * Builds the built-in container summaries for common JDK types by passing one builder lambda to
 * Summaries.summaries and storing the resulting RuleTable in JDK. Inside the lambda, each scope
 * call names a declaring type. Each chained call on that scope pairs one method signature of the
 * type with an operation named like an Op constant. Operand.arg says which argument supplies the
 * index, key, value or target. Signatures are written as name(fully.qualified.Type,...) with
 * generic parameters erased. For example, Collection.add(E) appears as add(java.lang.Object).
 * Private helper methods hold the chains that several types share.
 */
package com.pelsatec.dataflow.container.summary;

/** The built-in summaries for the JDK collection types, written with the fluent builder. */
public final class BuiltinSummaries {

    /**
     * The class holds only static members, and this private constructor keeps it from being
     * instantiated.
     */
    private BuiltinSummaries() {}

    /** The JDK summary table. */
    public static final RuleTable JDK = Summaries.summaries(s -> {

        // --- common: java.lang.Object (every object has these) -------------
        object(s.external("java.lang.Object"));

        // --- Collection: size, element adds and removals, bulk add ---------
        collection(s.sequence("java.util.Collection"));

        // --- List: adds indexed access ------------------------------------
        list(s.sequence("java.util.List"));

        // --- Deque: a list with endpoint access ---------------------------
        deque(s.sequence("java.util.Deque"));

        // --- Map ----------------------------------------------------------
        map(s.map("java.util.Map"));

        // --- Set: distinct elements, no indexed access --------------------
        set(s.set("java.util.Set"));

        // --- StringBuilder / StringBuffer: chars form the bulk -------------
        charSequence(s.sequence("java.lang.StringBuilder"));
        // StringBuffer gets exactly the chain StringBuilder gets through the shared helper, so any
        // change to charSequence affects both types.
        charSequence(s.sequence("java.lang.StringBuffer"));

        // --- Iterator / Enumeration: a forward view -----------------------
        s.sequence("java.util.Iterator")
                .readAny("next()")
                .readonly("hasNext()")
                .removeValue("remove()");
        // asIterator() is recorded as an alias with no operand, unlike the Collections helpers
        // below, which name arg(0) as the aliased value.
        s.sequence("java.util.Enumeration")
                .readAny("nextElement()")
                .readonly("hasMoreElements()")
                .alias("asIterator()");
        // Only elements() is listed for Vector here, as an alias, the same way as iterator() on
        // the collection types.
        s.sequence("java.util.Vector").alias("elements()");
        // Hashtable is declared with a map scope while Vector uses a sequence scope, matching
        // keyed versus positional storage.
        s.map("java.util.Hashtable").alias("elements()");

        // --- Collections / Arrays helpers ---------------------------------
        //     `Collections.sort(list)` reorders; `unmodifiableX(c)` is an
        //     ALIAS to the argument.
        s.external("java.util.Collections")
                .permute("sort(java.util.List)", Operand.arg(0))
                .permute("sort(java.util.List,java.util.Comparator)", Operand.arg(0))
                .permute("reverse(java.util.List)", Operand.arg(0))
                .permute("shuffle(java.util.List)", Operand.arg(0))
                .permute("swap(java.util.List,int,int)", Operand.arg(0))
                .alias("unmodifiableList(java.util.List)", Operand.arg(0))
                .alias("unmodifiableCollection(java.util.Collection)", Operand.arg(0))
                .alias("unmodifiableMap(java.util.Map)", Operand.arg(0))
                .alias("unmodifiableSet(java.util.Set)", Operand.arg(0))
                .alias("synchronizedList(java.util.List)", Operand.arg(0))
                .alias("enumeration(java.util.Collection)", Operand.arg(0))
                .readonly("emptyList()")
                .readonly("emptyMap()")
                .readonly("emptySet()");
        // Arrays.sort only reorders the array passed as arg(0). asList is recorded as an alias of
        // that array because the returned list is backed by it.
        s.external("java.util.Arrays")
                .permute("sort(java.lang.Object[])", Operand.arg(0))
                .readonly("toString(java.lang.Object[])")
                .alias("asList(java.lang.Object[])", Operand.arg(0));
        // Every Objects and String method listed in these two scopes only inspects its receiver or
        // arguments, so each one is recorded as read-only.
        s.external("java.util.Objects")
                .readonly("requireNonNull(java.lang.Object)")
                .readonly("equals(java.lang.Object,java.lang.Object)")
                .readonly("hashCode(java.lang.Object)")
                .readonly("toString(java.lang.Object)")
                .readonly("isNull(java.lang.Object)")
                .readonly("nonNull(java.lang.Object)");
        s.external("java.lang.String")
                .readonly("length()")
                .readonly("isEmpty()")
                .readonly("equals(java.lang.Object)")
                .readonly("hashCode()")
                .readonly("toString()");
    });

    /** Collection: size queries, element adds and removals, and bulk add. */
    private static void collection(Summaries.SequenceScope s) {
        // removeAll, retainAll and removeIf are recorded as removeValue like remove(Object), with
        // no operand, because each can only drop elements. For example, a.addAll(b) is a mergeAll
        // whose source is arg(0), so b's known content flows into a.
        s.readonly("size()")
                .readonly("isEmpty()")
                .readonly("contains(java.lang.Object)")
                .readonly("containsAll(java.util.Collection)")
                // iteration yields the elements
                .alias("iterator()")
                .readAny("stream()")
                .readAny("toArray()")
                // bulk mutators (whole-container effects)
                .clear("clear()")
                .removeValue("remove(java.lang.Object)")
                .removeValue("removeAll(java.util.Collection)")
                .removeValue("retainAll(java.util.Collection)")
                .removeValue("removeIf(java.util.function.Predicate)")
                // add appends the argument value
                .append("add(java.lang.Object)", Operand.arg(0))
                // addAll(src) copies src's elements into the target.
                .mergeAll("addAll(java.util.Collection)", Operand.arg(0));
    }

    /** java.lang.Object: the bulk-neutral built-ins. */
    private static void object(Summaries.ExternalScope s) {
        // Declared once on java.lang.Object, these four never change any element, so all of them
        // are read-only.
        s.readonly("toString()")
                .readonly("hashCode()")
                .readonly("equals(java.lang.Object)")
                .readonly("getClass()");
    }

    /** List: indexed access, first/last, removal and subrange on top of Collection. */
    private static void list(Summaries.SequenceScope s) {
        // Several Collection entries (add, size, iterator, clear and others) are repeated under
        // java.util.List, so an exact match on List finds them directly. set(int,Object) names
        // arg(0) as the index and arg(1) as the value. add(int,Object) names only arg(1), the
        // element. sort(Comparator) is a permute with no operand, while Collections.sort names its
        // list as arg(0).
        s.append("add(java.lang.Object)", Operand.arg(0))
                .append("addLast(java.lang.Object)", Operand.arg(0))
                // Insert the argument value at the index.
                .merge("add(int,java.lang.Object)", Operand.arg(1))
                // Write the value at the index.
                .insertAt("set(int,java.lang.Object)", Operand.arg(0), Operand.arg(1))
                .readAt("get(int)", Operand.arg(0))
                .readFirst("getFirst()")
                .readLast("getLast()")
                // Remove the element at an index or by value.
                .removeAt("remove(int)", Operand.arg(0))
                .removeValue("remove(java.lang.Object)")
                .removeValue("removeFirst()")
                .removeValue("removeLast()")
                // index queries: positions, no element content
                .readonly("indexOf(java.lang.Object)")
                .readonly("lastIndexOf(java.lang.Object)")
                .readonly("size()")
                .readonly("isEmpty()")
                .readonly("contains(java.lang.Object)")
                .alias("iterator()")
                .readAny("stream()")
                // a view: subList keeps the element type, read-through
                .readAny("subList(int,int)")
                .readAny("toArray()")
                .permute("sort(java.util.Comparator)")
                // addAll(src) copies src's elements into the list.
                .mergeAll("addAll(java.util.Collection)", Operand.arg(0))
                .clear("clear()");
    }

    /** Deque: access and removal at both endpoints; offer coincides with add. */
    private static void deque(Summaries.SequenceScope s) {
        // The tail insertions add, addLast, offer and offerLast are appends. The head insertions
        // addFirst, offerFirst and push are merges of arg(0). peek, peekFirst and element read the
        // head just as getFirst does. Every removal, from either end or by value, is removeValue
        // with no index operand.
        s.append("add(java.lang.Object)", Operand.arg(0))
                .append("addLast(java.lang.Object)", Operand.arg(0))
                .append("offer(java.lang.Object)", Operand.arg(0))
                .append("offerLast(java.lang.Object)", Operand.arg(0))
                // push shifts in at the first
                .merge("addFirst(java.lang.Object)", Operand.arg(0))
                .merge("offerFirst(java.lang.Object)", Operand.arg(0))
                .merge("push(java.lang.Object)", Operand.arg(0))
                .readFirst("getFirst()")
                .readFirst("peek()")
                .readFirst("peekFirst()")
                .readFirst("element()")
                .readLast("getLast()")
                .readLast("peekLast()")
                // remove/poll/pop take an element from either end
                .removeValue("poll()")
                .removeValue("pollFirst()")
                .removeValue("pollLast()")
                .removeValue("pop()")
                .removeValue("removeFirst()")
                .removeValue("removeLast()")
                .removeValue("remove()")
                .removeValue("remove(java.lang.Object)")
                .readonly("size()")
                .readonly("isEmpty()")
                .readonly("contains(java.lang.Object)")
                .alias("iterator()")
                .readAny("stream()")
                .readAny("toArray()")
                .clear("clear()");
    }

    /** Map: a slot per key; key reads and view iteration. */
    private static void map(Summaries.MapScope m) {
        // Keyed entries name arg(0) as the key. put and putIfAbsent name arg(1) as the value, and
        // getOrDefault names arg(1) as the default. For example, m.put(k, v) writes v into slot k,
        // and a later m.get(k) reads that same slot. keySet, values and entrySet are all readAny
        // views.
        m.insertAt("put(java.lang.Object,java.lang.Object)", Operand.arg(0), Operand.arg(1))
                // Insert only when the key is absent.
                .mayInsertAt(
                        "putIfAbsent(java.lang.Object,java.lang.Object)",
                        Operand.arg(0),
                        Operand.arg(1))
                .mayInsertAt(
                        "computeIfAbsent(java.lang.Object,java.util.function.Function)",
                        Operand.arg(0),
                        Operand.arg(1))
                // get / getOrDefault read the keyed slot
                .readAt("get(java.lang.Object)", Operand.arg(0))
                .readAtOr("getOrDefault(java.lang.Object,java.lang.Object)",
                        Operand.arg(0), Operand.arg(1))
                // remove the keyed slot
                .removeAt("remove(java.lang.Object)", Operand.arg(0))
                .readAny("values()")
                .readAny("keySet()")
                .readAny("entrySet()")
                .readonly("size()")
                .readonly("isEmpty()")
                .readonly("containsKey(java.lang.Object)")
                .readonly("containsValue(java.lang.Object)")
                .clear("clear()");
    }

    /** Set: a growable field with uniqueness; no keyed removal. */
    private static void set(Summaries.SetScope s) {
        // add is a merge of arg(0) rather than an append, because adding an element that is
        // already present leaves a set unchanged. remove(Object) works by value and has no key
        // operand.
        s.merge("add(java.lang.Object)", Operand.arg(0))
                .removeValue("remove(java.lang.Object)")
                .readonly("size()")
                .readonly("isEmpty()")
                .readonly("contains(java.lang.Object)")
                .alias("iterator()")
                .readAny("stream()")
                .clear("clear()");
    }

    /** StringBuilder/StringBuffer: append grows the buffer; bulk is its content. */
    private static void charSequence(Summaries.SequenceScope s) {
        // Only four append overloads are listed (String, Object, char, int), each taking arg(0) as
        // the value. setLength(int) is recorded as clear whatever its argument, and reverse() only
        // reorders the chars.
        s.append("append(java.lang.String)", Operand.arg(0))
                .append("append(java.lang.Object)", Operand.arg(0))
                .append("append(char)", Operand.arg(0))
                .append("append(int)", Operand.arg(0))
                .readAny("toString()")
                .readonly("length()")
                .readonly("isEmpty()")
                .clear("setLength(int)")
                .permute("reverse()");
    }
}
