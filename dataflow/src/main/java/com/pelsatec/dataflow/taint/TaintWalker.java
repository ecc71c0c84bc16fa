/*
 * Searches backward from the initial elements of one call site for taint sources and records the
 * calls and parameters through which the search must continue in other methods. walk points the
 * graph provider and cache at the call site's executable, then each initial element is either
 * answered from the cache or walked. A walk maps variable accesses to def-use chains, walks each
 * chain breadth-first toward its definition, and turns defining expressions into parent chains for
 * the next round, until no chains remain. Sanitizers and contradictory branch conditions cut
 * paths, and container content analysis lets a read from a collection follow the values stored
 * into it. Results accumulate in sources and callSites until the caller drains them with
 * resetSources and resetCallSites.
 */
package com.pelsatec.dataflow.taint;

import com.pelsatec.callgraph.graph.CallGraph;
import com.pelsatec.dataflow.container.ContentAnalyzer;
import com.pelsatec.dataflow.container.ContentResult;
import com.pelsatec.dataflow.container.analysis.ContentOptions;
import com.pelsatec.dataflow.container.domain.Origin;
import com.pelsatec.dataflow.container.domain.ValueFact;
import com.pelsatec.dataflow.container.summary.BuiltinSummaries;
import com.pelsatec.dataflow.container.summary.RuleTable;
import com.pelsatec.dataflow.contradiction.BranchCondition;
import com.pelsatec.dataflow.contradiction.ContradictionHelper;
import com.pelsatec.dataflow.defuse.DefUseGraph;
import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.defuse.element.ChainElementIf;
import com.pelsatec.dataflow.graph.ConditionSanitizationResult;
import com.pelsatec.dataflow.graph.FlowResult;
import com.pelsatec.dataflow.graph.GraphUtils;
import com.pelsatec.dataflow.intermediate.Field;
import com.pelsatec.dataflow.intermediate.Variable;
import com.pelsatec.dataflow.intermediate.VariableFactory;
import com.pelsatec.dataflow.interprocedural.CallSite;
import com.pelsatec.dataflow.interprocedural.CallSiteSequenceController;
import com.pelsatec.dataflow.interprocedural.ExecutableCall;
import com.pelsatec.dataflow.interprocedural.ExecutableReturn;
import com.pelsatec.dataflow.interprocedural.IntermediateCallSite;
import com.pelsatec.dataflow.interprocedural.InvocationCall;
import com.pelsatec.dataflow.interprocedural.StartCall;
import com.pelsatec.dataflow.interprocedural.strategy.CallSiteStrategy;
import com.pelsatec.dataflow.taint.cache.TaintCacheController;
import com.pelsatec.dataflow.taint.cache.TaintVisitedChainElements;
import com.pelsatec.dataflow.taint.iterator.SimpleBFSIterator;
import com.pelsatec.dataflow.taint.stategy.Context;
import com.pelsatec.dataflow.taint.stategy.TaintRuleStrategy;
import com.pelsatec.dataflow.taint.utils.Usage;
import com.pelsatec.dataflow.taint.utils.traverse.BranchContainer;
import com.pelsatec.dataflow.taint.utils.traverse.BranchProcessor;
import com.pelsatec.dataflow.taint.utils.traverse.BranchProcessorFactory;
import com.pelsatec.dataflow.taint.utils.traverse.NormalBranchProcessor;
import com.pelsatec.dataflow.taint.utils.traverse.ReverseBorderedScanner;
import com.pelsatec.dataflow.taint.utils.traverse.VariableProcessor;

import fr.inria.controlflow.NodeKind;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.code.CtArrayRead;
import spoon.reflect.code.CtArrayWrite;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtFieldRead;
import spoon.reflect.code.CtFieldWrite;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtIf;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.code.CtVariableRead;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.code.UnaryOperatorKind;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.path.CtRole;
import spoon.reflect.reference.CtArrayTypeReference;
import spoon.reflect.reference.CtParameterReference;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.reference.CtVariableReference;
import spoon.reflect.visitor.CtScanner;

/**
 * Instances keep mutable state between calls (walk strategy, current call site, accumulated
 * sources and call sites, field targets), so one instance handles one call site per walk and its
 * results must be drained before the next walk.
 */
public class TaintWalker {

	protected final static Logger logger = LoggerFactory.getLogger(TaintWalker.class);

	private final TaintRuleStrategy ruleStrategy;
	private final GraphProvider graphProvider;
	private final CallGraph callGraph;
	private final TaintPath<CtExecutable<?>> path;
	private final TaintCacheController cache;
	/**
	 * Records, per owner variable, the fields being tracked and their def-use chains, so that
	 * taint in a.f can be followed through the chains of a; it is not recreated between walk
	 * calls.
	 */
	private final TargetFieldHolder fieldHolder = new TargetFieldHolder();
	/**
	 * Content analysis over JDK built-in summaries, used by analyzeEnclosing to know what
	 * container reads may return.
	 */
	private final ContentAnalyzer contentAnalyzer;

	/**
	 * Both lists only grow during walks; resetSources and resetCallSites hand them out and start
	 * new ones.
	 */
	private List<TaintSource> sources = new LinkedList<>();
	private List<IntermediateCallSite<?>> callSites = new LinkedList<>();

	/**
	 * Set by walk and read by almost every other method, so walk must run before any of them.
	 */
	private CallSiteStrategy<?> walkStrategy;
	private CallSite<?> currentCallSite;

	public TaintWalker(TaintRuleStrategy strategy, GraphProvider graphProvider, CallGraph callGraph,
			TaintPath<CtExecutable<?>> path, TaintCacheController cache) {
		this.ruleStrategy = strategy;
		this.graphProvider = graphProvider;
		this.callGraph = callGraph;
		this.path = path;
		this.cache = cache;
		// The method reference binds the model returned by graphModel() once, here at
		// construction; later control-graph lookups go to that same model object.
		this.contentAnalyzer = ContentAnalyzer.with(RuleTable.of(BuiltinSummaries.JDK), ContentOptions.DEFAULT,
				graphProvider.graphModel()::getControlGraph);
	}

	/**
	 * Order matters: the graph provider must be updated before any element is walked, because
	 * getDefUseGraph and the control-flow graph answer for the executable set here.
	 */
	public void walk(@NotNull CallSiteStrategy<?> strategy) {
		this.walkStrategy = strategy;
		this.currentCallSite = strategy.getCallSite();
		CtExecutable<?> executable = currentCallSite.getExecutableFromCall();
		graphProvider.update(executable);
		cache.setCurrentMethod(executable);

		// Cache information is turned into sources and call sites only after every initial element
		// is processed, so data gathered from cache hits is included.
		strategy.getInitialElements().forEach(this::processElement);
		processCollectedCacheInfo(currentCallSite);
	}

	/**
	 * A cache hit replays what was recorded for this element instead of walking again; the finally
	 * block clears the current element even when the walk throws.
	 */
	private void processElement(CtElement element) {
		try {
			cache.setCurrentElement(element);
			if (cache.hasAnyInfo()) {
				cache.collectFromCurrentExpression();
			} else {
				walkForElement(element);
			}
		} finally {
			cache.removeCurrentExpression();
		}
	}

	/**
	 * Collected sources go through addSource, so the path flags are set for them too; collected
	 * parameters and connections become call sites relative to the given call site.
	 */
	private void processCollectedCacheInfo(CallSite<?> callSite) {
		cache.getCollectedSources().forEach(this::addSource);
		cache.getCollectedParameters()
				.forEach(pr -> createCallSites(pr, callSite));
		cache.getCollectedConnections()
				.forEach(inv -> createCallSites(inv, callSite));
	}

	/**
	 * Without a def-use graph nothing can be walked and the element yields no sources or call
	 * sites.
	 */
	protected void walkForElement(@NotNull CtElement element) {
		if (graphProvider.getDefUseGraph() == null) {
			logger.debug("{} ->  Method traversal stopped, unsupported item found: {}", Thread.currentThread().getName(),
					currentCallSite.getSignature());
			return;
		}
		Map<DefUseChain, Usage> chainsToIterate = getFromInitial(element);
		filterChains(chainsToIterate);

		// The strategy may adjust the starting usages before the first round.
		walkStrategy.prepareInitialUsages(chainsToIterate);

		// One visited set for all rounds, so an element of a chain reached again in a later round
		// is not processed a second time.
		TaintVisitedChainElements visitedElements = new TaintVisitedChainElements();

		// Worklist loop: each round scans every chain and collects the chains that define their
		// values; those become the next round, and the loop ends when a round finds none.
		while (!chainsToIterate.isEmpty()) {
			Map<DefUseChain, Usage> parentChains = new LinkedHashMap<>();
			chainsToIterate.forEach((chain, node) -> scanPaths(node, parentChains, chain, visitedElements));
			chainsToIterate = parentChains;
			filterChains(chainsToIterate);
		}
	}

	/**
	 * Drops chains whose default expression is a literal: a variable defined as x = "a" carries no
	 * value to trace further.
	 */
	private void filterChains(Map<DefUseChain, Usage> chains) {
		Set<DefUseChain> chainsToDelete = new LinkedHashSet<>();
		for (DefUseChain chain : chains.keySet()) {
			if (chain.getDefaultExpression() instanceof CtLiteral<?>) {
				chainsToDelete.add(chain);
			}
		}
		// Removal happens after the loop, because removing from the map while iterating its key
		// set would throw ConcurrentModificationException.
		chainsToDelete.forEach(chains::remove);
	}

	/**
	 * Empty for null or detached elements and for elements outside any executable; otherwise the
	 * content analysis of the enclosing executable.
	 */
	private Optional<ContentResult> analyzeEnclosing(@Nullable CtElement element) {
		if (element == null || !element.isParentInitialized()) {
			return Optional.empty();
		}
		CtExecutable<?> executable = element.getParent(CtExecutable.class);
		return executable == null ? Optional.empty() : contentAnalyzer.analyze(executable);
	}

	/**
	 * Scans the element and maps each def-use chain of its target-type variable accesses to a
	 * Usage that holds the chain element and the accesses found in it.
	 */
	protected Map<DefUseChain, Usage> getFromInitial(CtElement initialElement) {
		Map<DefUseChain, Usage> result = new LinkedHashMap<>();

		if (initialElement == null) {
			return result;
		}
		final Optional<ContentResult> containerResult = analyzeEnclosing(initialElement);
		VariableProcessor processor = new VariableProcessor() {
			@Override
			public void visitCtVariableAccess(CtVariableAccess<?> variableAccess) {
				if (isTargetType(variableAccess)) {
					// With no analysis result, or no fact for this access, known is empty and the
					// access goes straight to the chain lookup.
					Optional<ValueFact> known = containerResult.flatMap(contents -> contents.known(variableAccess));
					if (known.isPresent()) {
						boolean scalar = known.get().pointsTo().isEmpty();
						// Scalars are skipped, and so is the receiver of a container read whose stored
						// values are known: those values are followed in visitCtInvocation instead.
						// A read without known origins falls back to the ordinary chain lookup below.
						boolean readThrough = variableAccess.getRoleInParent() == CtRole.TARGET
								&& variableAccess.getParent() instanceof CtInvocation
								&& containerResult
										.flatMap(r -> r.evaluate((CtInvocation<?>) variableAccess.getParent()))
										.map(f -> !f.origins().isEmpty()).orElse(false);
						if (scalar || readThrough) {
							return;
						}
					}
					getChainsWithUsage(variableAccess, result);
				}
			}

			@Override
			public void visitCtFieldAccess(CtFieldAccess<?> fieldAccess) {
				if (!isTargetType(fieldAccess)) {
					return;
				}
				CtVariableAccess<?> mainVariableAccess = getMainVariableFromField(fieldAccess);
				Variable fieldVariable = VariableFactory.parseFromAst(fieldAccess);
				Map<DefUseChain, Usage> fieldUsages = new LinkedHashMap<>();
				getChainsWithUsage(fieldAccess, fieldUsages);
				if (fieldVariable instanceof Field) {
					fieldHolder.setTarget(VariableFactory.parseFromAst(mainVariableAccess), fieldUsages.keySet(),
							(Field) fieldVariable);
				}
				getChainsWithUsage(mainVariableAccess, result);
			}

			// The set lives in this processor, so it starts empty for each getFromInitial call and
			// is shared by nested scans of stored values.
			private final Set<CtElement> scannedOrigins =
					// identity set, so each stored value is scanned only once
					Collections.newSetFromMap(new IdentityHashMap<>());

			@Override
			public void visitCtInvocation(CtInvocation<?> invocation) {
				// Follow the values a container read may return: every stored origin found by the
				// content analysis is scanned in place of the read.
				containerResult.stream()
						.flatMap(contents -> contents.evaluate(invocation).stream())
						.flatMap(fact -> fact.origins().stream())
						.map(Origin::value)
						.filter(scannedOrigins::add)
						.forEach(stored -> getScanner(this, true, null).scan(stored));
			}
		};
		// Sources are allowed here and no current variable is given, so invocations are not cut
		// short by tracked fields.
		getScanner(processor, true, null).scan(initialElement);
		return result;
	}

	/**
	 * Builds the scanner used for every expression walk: variable and field accesses go to the
	 * processor, and constructor calls and invocations decide between source, sanitizer, call site
	 * and scanning in place. areSourceAccessibleFlag decides whether sources may be recorded;
	 * currentVariable stops invocations when that variable has tracked fields.
	 */
	protected TaintScanner getScanner(VariableProcessor variableProcessor, boolean areSourceAccessibleFlag,
			@Nullable Variable currentVariable) {
		return new TaintScanner() {
			public <T> void visitCtFieldRead(CtFieldRead<T> fieldRead) {
				variableProcessor.visitCtFieldAccess(fieldRead);
			}

			public <T> void visitCtFieldWrite(CtFieldWrite<T> fieldWrite) {
				variableProcessor.visitCtFieldAccess(fieldWrite);
			}

			public <T> void visitCtVariableRead(CtVariableRead<T> variableRead) {
				variableProcessor.visitCtVariableAccess(variableRead);
			}

			public <T> void visitCtVariableWrite(CtVariableWrite<T> variableWrite) {
				variableProcessor.visitCtVariableAccess(variableWrite);
			}

			// Only the array expression is scanned, so for a[i] taint is looked for in a and not
			// in i.
			public <T> void visitCtArrayRead(CtArrayRead<T> arrayRead) {
				this.scan(arrayRead.getTarget());
			}

			public <T> void visitCtArrayWrite(CtArrayWrite<T> arrayWrite) {
				this.scan(arrayWrite.getTarget());
			}

			@Override
			public <T> void visitCtConstructorCall(CtConstructorCall<T> ctConstructorCall) {
				// A source constructor is recorded only when sources are accessible; otherwise,
				// for a target type such as a string builder, or inside a condition, the arguments
				// are scanned for taint.
				if (isSource(ctConstructorCall) && areSourceAccessibleFlag) {
					addSource(ctConstructorCall);
					return;
				}

				if (isTargetType(ctConstructorCall.getType()) || CtRole.CONDITION == this.getConditionRole()) {
					this.scan(ctConstructorCall.getArguments());
				}
			}

			@Override
			public <T> void visitCtInvocation(CtInvocation<T> invocation) {
				// Inside a condition, sanitizer and source checks are skipped and the invocation
				// is scanned regardless of its type.
				boolean isInsideCondition = CtRole.CONDITION == this.getConditionRole();

				if (!isInsideCondition) {
					Context context = getLocalContext(false, true, null);
					if (ruleStrategy.isSanitized(invocation, context)) {
						return;
					}

					if (isSource(invocation) && areSourceAccessibleFlag) {
						addSource(invocation);
						return;
					}
				}

				// When walking a caller reached through an ExecutableCall, scanReturnedArgument
				// may handle the invocation itself, and then nothing else is done here.
				if (currentCallSite instanceof ExecutableCall) {
					if (scanReturnedArgument(invocation, (ExecutableCall) currentCallSite)) {
						return;
					}
				}

				if (!isTargetType(invocation.getType()) && !isInsideCondition) {
					return;
				}

				// A variable whose fields are tracked is followed through its fields, not through
				// invocation results.
				if (currentVariable != null && fieldHolder.doesVariableHaveFields(currentVariable)) {
					return;
				}

				// The processor gets the invocation first so container reads follow their stored
				// values.
				variableProcessor.visitCtInvocation(invocation);

				// If the invocation can be followed into its callee, its arguments and target are
				// handled by that call site; otherwise taint is looked for in the call's own
				// expressions, arguments depending on shouldScanArgumentsOf and the target if it
				// is of target type.
				if (!pushInvocationCall(invocation, currentCallSite)) {
					if (ruleStrategy.shouldScanArgumentsOf(invocation)) {
						this.scan(CtRole.ARGUMENT, invocation.getArguments());
					}
					scanTarget(invocation, TaintWalker.this::isTargetType);
				}
			}
		};
	}

	/**
	 * Follows field targets down to the innermost one: a.b.c yields a. If the innermost target is
	 * not a variable access, as in this.x.y, the innermost field access this.x is returned.
	 */
	protected CtVariableAccess<?> getMainVariableFromField(CtFieldAccess<?> fieldAccess) {
		while (fieldAccess.getTarget() instanceof CtFieldAccess) {
			fieldAccess = (CtFieldAccess<?>) fieldAccess.getTarget();
		}
		if (fieldAccess.getTarget() instanceof CtVariableAccess) {
			return (CtVariableAccess<?>) (fieldAccess.getTarget());
		}
		return fieldAccess;
	}

	/**
	 * Nothing is added when there is no def-use graph or the chain does not contain the access. A
	 * chain already in the map gets the access appended, so each chain appears once with all its
	 * accesses and the chain element of the first.
	 */
	protected void getChainsWithUsage(CtVariableAccess<?> variable, Map<DefUseChain, Usage> chainsWithUsages) {
		DefUseGraph graph = graphProvider.getDefUseGraph();
		if (graph == null) {
			return;
		}
		for (DefUseChain chain : graph.getChains(variable)) {
			ChainElement chainElement = chain.find(variable);
			if (chainElement == null) {
				continue;
			}
			if (chainsWithUsages.containsKey(chain)) {
				chainsWithUsages.get(chain).addVariableAccess(variable);
				continue;
			}
			Usage newUsage = new Usage(chainElement);
			newUsage.addVariableAccess(variable);
			chainsWithUsages.put(chain, newUsage);
		}
	}

	/**
	 * Walks one chain breadth-first from the usage toward its definition, recording sources, call
	 * sites and parent chains on the way. Each element is either handled through its tracked
	 * fields, stopped at, or expanded to its predecessors; at the chain's first element the
	 * defining expression is scanned.
	 */
	protected void scanPaths(Usage initial, Map<DefUseChain, Usage> parentChains, DefUseChain chain,
			TaintVisitedChainElements visited) {
		// BFS holds incoming branches for later iterations, so we need to track visited elements
		// to avoid duplicates.
		SimpleBFSIterator iterator = new SimpleBFSIterator(chain, initial.getChainElement());
		// The concat flag depends only on the starting accesses, so it is set once before the
		// walk.
		addConcatFlag(initial);

		ChainElement firstEl = chain.getFirstChainElement();
		Variable variable = chain.getOwnerVariable();

		while (iterator.hasNext()) {
			ChainElement cur = iterator.next();

			// Elements marked as stop places end the path again; other revisited elements only
			// pass the search to their predecessors.
			if (visited.isVisited(cur, chain)) {
				if (!visited.isStopTraversalPlace(cur, chain)) {
					iterator.addIncomingOf(cur);
				}
				continue;
			}
			visited.setVisited(cur, chain);

			// With tracked fields, elements past the definition are judged per field, and the
			// chain's start is left to the normal checks below.
			if (firstEl != cur && fieldHolder.doesVariableHaveFields(variable)) {
				updateInspectedFieldChains(variable, initial.getChainElement(), cur, parentChains);
				// updateInspectedFieldChains may remove the fields, so the check is repeated
				// before asking about each field.
				if (fieldHolder.doesVariableHaveFields(variable)) {
					if (!fieldHolder.stopTraverseIf(field -> shouldStopTraversal(cur, chain, initial, field,
							parentChains), variable, cur)) {
						iterator.addIncomingOf(cur);
					}
				}
				continue;
			}

			// A stop place is remembered so that reaching it by another path does not go past it
			// either.
			if (shouldStopTraversal(cur, chain, initial, variable, parentChains)) {
				visited.setStopTraversalPlace(cur, chain);
				continue;
			}
			// Only the definition of the variable has an expression whose chains become the next
			// round.
			if (firstEl == cur) {
				findDefiningChains(chain, parentChains, initial);
			}

			iterator.addIncomingOf(cur);
		}
	}

	/**
	 * Returns the chain's default expression, or, for a for-each loop variable, the iterated
	 * expression: for (String s : list) yields list. Otherwise null.
	 */
	protected CtElement getDefiningExpression(DefUseChain chain) {
		if (chain.getDefaultExpression() != null) {
			return chain.getDefaultExpression();
		}
		if (chain.getFirstChainElement().getElement() != null) {
			CtElement definitionParent = chain.getFirstChainElement().getElement().getParent();
			if (definitionParent instanceof CtForEach) {
				return ((CtForEach) definitionParent).getExpression();
			}
		}

		return null;
	}

	/**
	 * Scans the chain's defining expression: each target-type access there becomes a parent chain
	 * through updateVars. Sources inside it are recorded only if the definition and the initial
	 * usage do not lie under contradictory conditions.
	 */
	private void findDefiningChains(DefUseChain currentChain, Map<DefUseChain, Usage> parentChains, Usage initial) {
		Variable currentVariable = currentChain.getOwnerVariable();
		boolean accessibleFlag = areAccessible(currentChain.getFirstChainElement(), initial.getChainElement());
		// The analysis is of the executable enclosing the variable's reference, so container reads
		// in the definition follow their stored values.
		final Optional<ContentResult> containerResult = analyzeEnclosing(currentVariable.getReference());
		VariableProcessor processor = new VariableProcessor() {
			@Override
			public void visitCtVariableAccess(CtVariableAccess<?> variableAccess) {
				// With tracked fields every access passes, whatever its type, because the tracked
				// field may have a target type while its owner does not.
				if (isTargetType(variableAccess) || fieldHolder.doesVariableHaveFields(currentVariable)) {
					updateVars(currentChain, variableAccess, parentChains, initial);
				}
			}

			@Override
			public void visitCtFieldAccess(CtFieldAccess<?> fieldAccess) {
				// Field accesses take the same path; updateVars reduces them to their owner
				// variable.
				visitCtVariableAccess(fieldAccess);
			}

			private final Set<CtElement> scannedOrigins =
					// identity set, so each stored value is scanned only once
					Collections.newSetFromMap(new IdentityHashMap<>());

			@Override
			public void visitCtInvocation(CtInvocation<?> invocation) {
				containerResult.stream()
						.flatMap(result -> result.evaluate(invocation).stream())
						.flatMap(fact -> fact.origins().stream())
						.map(Origin::value)
						.filter(scannedOrigins::add)
						.forEach(stored -> getScanner(this, accessibleFlag, currentVariable).scan(stored));
			}
		};
		getScanner(processor, accessibleFlag, currentVariable).scan(getDefiningExpression(currentChain));
		// Takes the chain being resolved out of the next round, even if an earlier step had queued
		// it.
		parentChains.remove(currentChain);
	}

	/**
	 * Adds the chains of a newly found variable to the next round. When the current variable has
	 * tracked fields, each field is moved to the new owner: if a with field f is defined as a = b,
	 * then b.f is tracked, limited to b.f chains that start inside one of b's chains.
	 */
	private void updateVars(DefUseChain currentChain, CtVariableAccess<?> newVariableAccess,
			Map<DefUseChain, Usage> parentChains, Usage initial) {
		CtVariableAccess<?> ownerVariableAccess = newVariableAccess instanceof CtFieldAccess
				? getMainVariableFromField((CtFieldAccess<?>) newVariableAccess)
				: newVariableAccess;
		Variable newVariable = VariableFactory.parseFromAst(newVariableAccess);
		Variable currentVariable = currentChain.getOwnerVariable();
		Map<DefUseChain, Usage> usages = new LinkedHashMap<>();
		if (fieldHolder.doesVariableHaveFields(currentVariable)) {
			getChainsWithUsage(ownerVariableAccess, usages);
			Variable ownerVariable = VariableFactory.parseFromAst(ownerVariableAccess);
			Set<DefUseChain> ownerChains = usages.keySet();
			for (Field field : fieldHolder.getTargetFieldsFor(currentVariable)) {
				Field newField = VariableFactory.swappedOwner(newVariable, field);
				Set<DefUseChain> fieldChains = graphProvider.getDefUseGraph().getChains(newField).stream()
						.filter(fieldChain -> ownerChains.stream().anyMatch(
								ownerChain -> ownerChain.containsVertex(fieldChain.getFirstChainElement())))
						.collect(Collectors.toSet());
				fieldHolder.setTarget(ownerVariable, fieldChains, newField);
			}
		} else {
			usages = getFromInitial(newVariableAccess);
		}

		// The current chain never queues itself, and chains under conditions that contradict the
		// initial usage are dropped; a chain already queued only gains the new accesses.
		usages.forEach((chain, usage) -> {
			if (chain != currentChain && areAccessible(usage.getChainElement(), initial.getChainElement())) {
				if (!parentChains.containsKey(chain)) {
					parentChains.put(chain, usage);
				} else {
					usage.getVariableAccess().forEach(access -> parentChains.get(chain).addVariableAccess(access));
				}
			}
		});
	}

	/**
	 * An assignment to the owner on the path, not contradicting the initial usage, redefines it:
	 * its field chains from this element are dropped and the assigned expression's chains join the
	 * next round.
	 */
	private void updateInspectedFieldChains(Variable variable, ChainElement initial, ChainElement element,
			Map<DefUseChain, Usage> parentChains) {
		CtElement statement = element.getElement();
		if (statement instanceof CtAssignment && areAccessible(element, initial)) {
			CtAssignment<?, ?> assignment = (CtAssignment<?, ?>) statement;
			fieldHolder.removeFieldChains(variable, element);
			parentChains.putAll(getFromInitial(assignment.getAssignment()));
		}
	}

	/**
	 * Returns true where the walk along this chain must not go further. At the method's BEGIN node
	 * on the variable's own chain, the value comes from outside: the reference is a source or
	 * leads to call sites, and the walk stops.
	 */
	private boolean shouldStopTraversal(ChainElement chainElement, DefUseChain chain, Usage initial,
			Variable targetVariable, Map<DefUseChain, Usage> parentChains) {
		final boolean chainOfTargetVariable = chain.getOwnerVariable().equals(targetVariable);
		if (chainElement.getNode().getKind().equals(NodeKind.BEGIN) && chainOfTargetVariable) {
			CtVariableReference<?> ownerVariableReference = chain.getOwnerVariableReference();
			if (isSource(ownerVariableReference)) {
				addSource(ownerVariableReference);
			} else {
				createCallSites(ownerVariableReference, currentCallSite);
			}
			return true;
		}

		// If a sanitizer applies to an operand of this if, the relation between the initial usage
		// and the branches decides.
		if (chainElement instanceof ChainElementIf) {
			ChainElementIf chainElementIf = (ChainElementIf) chainElement;
			EnumSet<ConditionSanitizationResult> sanitization = EnumSet.noneOf(ConditionSanitizationResult.class);
			Context localContext = getLocalContext(true, chainElement == initial.getChainElement(),
					chain.getOwnerVariable());
			chainElementIf.getOperands(targetVariable.getReference()).stream()
					.filter(operand -> ruleStrategy.isSanitized(operand, localContext))
					.forEach(operand -> sanitization.add(getConditionSanitizationStatus(operand)));

			if (!sanitization.isEmpty()) {
				return isAccessibleFromBranches(chainElementIf, initial.getChainElement(), sanitization);
			}
		}

		// The definition of the target variable and any if without a sanitized operand are passed
		// through; every other element is stopped at unless scanning its usages reaches the border
		// statement.
		if ((chainElement == chain.getFirstChainElement() && chainOfTargetVariable)
				|| chainElement instanceof ChainElementIf) {
			return false;
		}

		return !shouldContinueTraverse(chainElement, targetVariable, chain, parentChains, initial);
	}

	/**
	 * Context handed to the rule strategy: whether the element is in a branch condition, whether
	 * it is the start of the variable's walk, and the variable being walked.
	 */
	protected Context getLocalContext(boolean isCondition, boolean isStartElement,
			@Nullable Variable currentVariable) {
		return new Context() {
			@Override
			public boolean isStartOfVariableTraverse() {
				return isStartElement;
			}

			@Override
			public boolean isAccessedBranchCondition() {
				return isCondition;
			}

			@Override
			@Nullable
			public CtVariableReference<?> getCurrentVariable() {
				return currentVariable != null ? currentVariable.getReference() : null;
			}
		};
	}

	/**
	 * A parameter reference is a source only at depth 0, the starting method; deeper, the
	 * parameter is followed to call sites instead.
	 */
	protected boolean isSource(CtElement element) {
		if (element instanceof CtParameterReference && currentCallSite.getDepth() != 0) {
			return false;
		}
		return ruleStrategy.isSource(element, currentCallSite.getExecutableFromCall());
	}

	/**
	 * Scans the usages of the variable at this element back to the element's statement and returns
	 * whether the border is reached. No usages means the walk goes on. Scanning repeats with the
	 * elements the branch processor hands back until the border is reached or none remain. The
	 * chain is removed from the next round either way.
	 */
	private boolean shouldContinueTraverse(ChainElement chainElement, Variable targetVariable, DefUseChain chain,
			Map<DefUseChain, Usage> parentChains, Usage initial) {
		// At the initial element the recorded accesses are used; elsewhere the element's usages of
		// the target, with the local flag set only at the chain's first element.
		List<CtVariableAccess<?>> usages = chainElement == initial.getChainElement()
				? initial.getVariableAccess()
				: chainElement.getVariableUsages(targetVariable,
						(chainElement == chain.getFirstChainElement()) // local context
				);
		if (chain.getOwnerVariable() != targetVariable) { // for field chains
			usages.addAll(chainElement.getVariableUsages(chain.getOwnerVariable()));
		}
		if (usages.isEmpty()) {
			return true;
		}
		CtElement borderStatement = chainElement.getElement();
		MutableBoolean accessedToBorder = new MutableBoolean(false);
		List<CtElement> elementsToScan = new LinkedList<>(usages);
		do {
			BranchProcessor processor = BranchProcessorFactory.getProcessor(chainElement,
					initial.getChainElement(), chain);
			elementsToScan.forEach(usage -> scanUsage(usage, targetVariable, borderStatement,
					accessedToBorder, processor, parentChains,
					initial.getChainElement() == chainElement));
			elementsToScan.clear();
			elementsToScan.addAll(processor.getElementsToContinue());
		} while (accessedToBorder.isFalse() && !elementsToScan.isEmpty());

		parentChains.remove(chain);
		return accessedToBorder.getValue();
	}

	/**
	 * Scans from one usage outward until the border statement. list.add(x) on the target variable
	 * queues the chains of its arguments, sanitized elements go to the branch processor and are
	 * not scanned further, and sources are recorded unless only first elements may be sources.
	 */
	private void scanUsage(CtElement usage, Variable targetVariable, CtElement borderStatement,
			MutableBoolean accessedToBorder, BranchProcessor branchProcessor, Map<DefUseChain, Usage> parentChains,
			boolean areInitialForVariable) {
		ReverseBorderedScanner reverseScanner = new ReverseBorderedScanner(borderStatement) {
			@Override
			public <T> void visitCtInvocation(CtInvocation<T> ctInvocation) {
				if (ruleStrategy.isPushingCollectionMethod(ctInvocation) &&
						targetVariable.equals(VariableFactory.parseFromAst(ctInvocation.getTarget()))) {
					ctInvocation.getArguments().forEach(
							arg -> parentChains.putAll(TaintWalker.this.getFromInitial(arg)));
				}
				// At the initial element, an invocation outside a condition counts as reaching the
				// border.
				if (areInitialForVariable && !isInCondition(ctInvocation)) {
					accessedToBorder.setTrue();
					return;
				}
				super.visitCtInvocation(ctInvocation);
			}

			@Override
			public <T> void visitCtConditional(CtConditional<T> ctConditional) {
				if (branchProcessor.onVisitCtConditional(this.getPreviousElement(), ctConditional)) {
					super.visitCtConditional(ctConditional);
				}
			}

			@Override
			public void scan(CtElement element) {
				if (element != null) {
					boolean inConditionFlag = isInCondition(element);

					Context localContext = getLocalContext(inConditionFlag, areInitialForVariable, targetVariable);
					if (ruleStrategy.isSanitized(element, localContext)
							|| (ruleStrategy.isCommonSanitization(element) && inConditionFlag)) {
						branchProcessor.processSanitizedElement(element, borderStatement);
						return;
					}

					if (isSource(element) && !ruleStrategy.isSourceFirstElementsOnly()) {
						addSource(element);
						return;
					}

					super.scan(element);
				}
			}

			private boolean isInCondition(CtElement element) {
				Pair<CtConditional<?>, CtRole> conditionDetected = BranchContainer.detectCtCondition(element,
						borderStatement);
				if (conditionDetected.getRight() != null) {
					return (branchProcessor instanceof NormalBranchProcessor)
							&& CtRole.CONDITION.equals(conditionDetected.getRight());
				} else {
					return false;
				}
			}
		};

		reverseScanner.scan(usage);
		// Once a usage has reached the border, later usages in the same scan cannot clear it.
		if (accessedToBorder.isFalse()) {
			accessedToBorder.setValue(reverseScanner.isAccessedToBorder());
		}
	}

	/**
	 * A true result stops the walk at this if. The initial usage's relation to the if comes from
	 * the control-flow graph and is compared with the branch the sanitization names.
	 */
	private boolean isAccessibleFromBranches(ChainElementIf chainElement, ChainElement initial,
			EnumSet<ConditionSanitizationResult> sanitization) {
		// check if conditions in ifs are contradictory
		EnumSet<FlowResult> relation = GraphUtils.getNodeRelationToIf(initial, chainElement,
				graphProvider.getControlFlowGraph());
		if (relation.contains(FlowResult.ELSE) && sanitization.contains(ConditionSanitizationResult.THEN)
				|| relation.contains(FlowResult.THEN) && sanitization.contains(ConditionSanitizationResult.ELSE)) {
			return true;
		}

		// forks join on this "if" statement, so it's not accessible, because only
		// previous checks determine what to do
		if (relation.contains(FlowResult.THEN_ACCESSIBLE) && relation.contains(FlowResult.ELSE_ACCESSIBLE)) {
			return false;
		}

		// check if "Then" branch is contradictory with the condition or vice versa
		return relation.contains(FlowResult.THEN_ACCESSIBLE) && sanitization.contains(ConditionSanitizationResult.ELSE)
				|| relation.contains(FlowResult.ELSE_ACCESSIBLE)
						&& sanitization.contains(ConditionSanitizationResult.THEN);
	}

	/**
	 * False when any condition enclosing el contradicts any condition enclosing initial; when
	 * either has no AST element no conditions can be compared and the result is true.
	 */
	private boolean areAccessible(ChainElement el, ChainElement initial) {
		if (el.getElement() == null || initial.getElement() == null) {
			return true;
		}
		List<BranchCondition> elementConditions = getConditions(el.getElement());
		List<BranchCondition> initialConditions = getConditions(initial.getElement());
		for (BranchCondition src : elementConditions) {
			for (BranchCondition sink : initialConditions) {
				if (src.areConditionsContradictory(sink)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Collects the conditions of every if that encloses el, climbing until the parent is the
	 * executable. role holds the child's role inside each if, so inElse tells whether el lies in
	 * that if's else branch.
	 */
	private List<BranchCondition> getConditions(CtElement el) {
		LinkedList<BranchCondition> conditions = new LinkedList<>();
		CtRole role = el.getRoleInParent();
		for (CtElement e = el; !(e.getParent() instanceof CtExecutable); e = e.getParent()) {
			if (e instanceof CtIf) {
				boolean inElse = role == CtRole.ELSE;
				ContradictionHelper.collectAtoms(((CtIf) e).getCondition(), conditions, inElse,
						graphProvider.getDefUseGraph());
			}
			role = e.getRoleInParent();
		}
		return conditions;
	}

	/**
	 * For anything other than a parameter, every invocation inside it is pushed as a call site.
	 * For a parameter, the walk continues in the code that supplies its argument: the invocation
	 * site being returned to, or every caller of the executable.
	 */
	private void createCallSites(CtElement el, CallSite<?> curCallSite) {
		final CallSite<?> finalCurrentCallSite = curCallSite;
		if (!(el instanceof CtParameterReference)) {
			CtScanner scanner = new CtScanner() {
				@Override
				public <T> void visitCtInvocation(CtInvocation<T> invocation) {
					pushInvocationCall(invocation, finalCurrentCallSite);
				}
			};
			scanner.scan(el);
			return;
		}

		CtParameterReference<?> parameter = (CtParameterReference<?>) el;
		Variable abstractParameter = VariableFactory.parseFromAst(parameter);
		// A parameter with tracked fields is dropped from fieldHolder, and no call site is created
		// for it.
		if (fieldHolder.doesVariableHaveFields(abstractParameter)) {
			fieldHolder.removeVariable(abstractParameter);
			return;
		}
		CtExecutable<?> executable = curCallSite.getExecutableFromCall();
		int parameterIndex = executable.getParameters().stream()
				.map(CtParameter::getReference)
				.collect(Collectors.toList())
				.indexOf(parameter);
		// A reference that matches none of the executable's parameters creates no call site.
		if (parameterIndex < 0) {
			return;
		}

		cache.addOutgoingParameter(parameter, executable);
		// The call site returned here decides the branch below: an invocation call returns to its
		// invocation, anything else goes to the callers.
		curCallSite = CallSiteSequenceController.getUnprocessedCallSite(curCallSite); // check for existing interproc call

		if (curCallSite instanceof InvocationCall) {
			InvocationCall<?> invocationCall = (InvocationCall<?>) curCallSite;
			CtAbstractInvocation<?> invocation = invocationCall.get();
			CtExecutable<?> exe = invocation.getParent(CtExecutable.class);
			// No return call site is made when the invocation lies inside a lambda.
			if (!(exe instanceof CtLambda)) {
				callSites.add(new ExecutableReturn(invocationCall, exe, parameterIndex));
			}
		} else {
			callGraph.getCallers(executable).stream()
					.map(x -> new ExecutableCall(currentCallSite, x, parameterIndex))
					.filter(CallSiteSequenceController::isNotRecursion)
					.forEach(callSites::add);
		}
	}

	/**
	 * Returns true when the invocation is handed to a call site, so the caller does not scan it in
	 * place. Sinks and invocations for which no call can be created return false. A recursive call
	 * is not recorded but still returns true, so it is not scanned either.
	 */
	protected boolean pushInvocationCall(CtAbstractInvocation<?> invocation, CallSite<?> currentCallSite) {
		if (ruleStrategy.isSink(invocation)) {
			return false; // sinks are not followed into
		}
		InvocationCall call = InvocationCall.createInvocationCall(invocation, currentCallSite);
		if (call == null) {
			return false;
		}

		if (CallSiteSequenceController.isNotRecursion(call)) {
			callSites.add(call);
			cache.addConnection(call);
		}
		return true;
	}

	/**
	 * Decides which branch a sanitizing operand covers from the parity of NOT operators between it
	 * and its if. Example: for a non-blacklisted x, if (x != null) has mark 0 and 0 NOTs, so THEN;
	 * if (x == null) has mark 1, so ELSE; if (!(x == null)) has 1 NOT, so THEN.
	 */
	private ConditionSanitizationResult getConditionSanitizationStatus(CtElement operand) {
		int notCount = 0;
		// The climb assumes the operand lies inside an if condition.
		for (CtElement el = operand; !(el instanceof CtIf); el = el.getParent()) {
			if (el instanceof CtUnaryOperator && ((CtUnaryOperator<?>) el).getKind() == UnaryOperatorKind.NOT) {
				notCount++;
			}
		}
		// An operator is found only when the operand is a variable read whose direct parent is a
		// binary operator.
		Optional<? extends CtBinaryOperator<?>> operator = Optional.of(operand)
				.stream()
				.filter(CtVariableRead.class::isInstance)
				.map(CtElement::getParent)
				.filter(CtBinaryOperator.class::isInstance)
				.map(parent -> (CtBinaryOperator<?>) parent)
				.findFirst();

		// A blacklisted operand swaps both marks, which flips the branch for every comparison.
		int blackListCommonSanitizationMark = ruleStrategy.isBlackListCommonSanitization(operand) ? 0 : 1;
		int reverseBlackListCommonSanitizationMark = ruleStrategy.isBlackListCommonSanitization(operand) ? 1 : 0;

		if (operator.isPresent()) {
			if (operator.get().getKind() == BinaryOperatorKind.EQ) {
				return (notCount % 2) == blackListCommonSanitizationMark ? ConditionSanitizationResult.THEN
						: ConditionSanitizationResult.ELSE;
			} else {
				return (notCount % 2) == reverseBlackListCommonSanitizationMark ? ConditionSanitizationResult.THEN
						: ConditionSanitizationResult.ELSE;
			}
		} else {
			if (ruleStrategy.isCommonSanitization(operand)) {
				return (notCount % 2) == blackListCommonSanitizationMark ? ConditionSanitizationResult.THEN
						: ConditionSanitizationResult.ELSE;
			} else {
				// Without an operator or common sanitization, zero NOTs give THEN, unless the rule
				// says the direction is reversed.
				return (notCount % 2) == (ruleStrategy.isBranchDirectionReversed(operand) ? 1 : 0)
						? ConditionSanitizationResult.THEN
						: ConditionSanitizationResult.ELSE;
			}
		}
	}

	protected boolean isTargetType(CtVariableAccess<?> variable) {
		return isTargetType(variable.getType());
	}

	/**
	 * In strings-only mode the type must be String or CharSequence; in any mode an ignored type
	 * fails. A null type passes only when strings-only mode is off.
	 */
	protected boolean isTargetType(CtTypeReference<?> type) {
		return (!ruleStrategy.isStringsOnly() || isStringType(type))
				&& (type == null || !ruleStrategy.isTypeIgnored(type));
	}

	/**
	 * Exact qualified-name match, so StringBuilder or a subtype does not count; arrays are judged
	 * by the type returned from getArrayType.
	 */
	private boolean isStringType(CtTypeReference<?> reference) {
		if (reference == null) {
			return false;
		}
		String[] stringTypes = {"java.lang.String", "java.lang.CharSequence"};
		if (reference.isArray()) {
			reference = ((CtArrayTypeReference<?>) reference).getArrayType();
		}
		CtTypeReference<?> finalReference = reference;
		return Arrays.stream(stringTypes)
				.anyMatch(typeName -> finalReference.getQualifiedName().equals(typeName));
	}

	/**
	 * Flags the method when a starting access is on the right side of a concatenation: b in a + b,
	 * anywhere in an s += x statement, an array read used as a right operand, an argument of a
	 * string concatenation method, or any array initializer element but the first.
	 */
	private void addConcatFlag(Usage initial) {
		for (CtVariableAccess<?> usage : initial.getVariableAccess()) {
			if ((usage.getParent(CtStatement.class) instanceof CtOperatorAssignment) ||
					(usage.getRoleInParent() == CtRole.TARGET && usage.getParent() instanceof CtArrayRead &&
							usage.getParent().getRoleInParent() == CtRole.RIGHT_OPERAND) ||
					usage.getRoleInParent() == CtRole.RIGHT_OPERAND ||
					(usage.getRoleInParent() == CtRole.ARGUMENT && ruleStrategy.isStringConcatenationMethod(
							usage.getParent(CtInvocation.class))) ||
					(usage.getParent() instanceof CtNewArray && ((CtNewArray<?>) (usage.getParent())).getElements()
							.indexOf(usage) != 0)) {
				path.addFlag(currentCallSite.getExecutableFromCall(), TaintFlag.RIGHT_PART_OF_CONCAT);
			}
		}
	}

	/**
	 * Besides recording the source, flags this method as containing one and the methods leading to
	 * it through the path.
	 */
	protected void addSource(CtElement el) {
		CtExecutable<?> method = currentCallSite.getExecutableFromCall();
		sources.add(TaintSource.createFromElement(el, method, isWalkOnlyDown(currentCallSite)));
		cache.addSource(el);
		path.addFlag(method, TaintFlag.CONTAINS_SOURCE);
		path.markIncomingWithFlag(method, TaintFlag.LEADS_TO_SOURCE);
	}

	/**
	 * True only when the chain of parents, through return and invocation calls, ends at the start
	 * call; reaching an ExecutableCall, a walk up into a caller, gives false.
	 */
	private boolean isWalkOnlyDown(CallSite<?> callSite) {
		if (callSite instanceof StartCall) {
			return true;
		} else if (callSite instanceof ExecutableReturn || callSite instanceof InvocationCall) {
			return isWalkOnlyDown(((IntermediateCallSite<?>) callSite).getParent());
		} else {
			return false;
		}
	}

	/**
	 * The returned list is handed over, and a new one is started so later walks do not add to it.
	 */
	public List<IntermediateCallSite<?>> resetCallSites() {
		List<IntermediateCallSite<?>> memory = this.callSites;
		this.callSites = new LinkedList<>();
		return memory;
	}

	public List<TaintSource> resetSources() {
		List<TaintSource> memory = this.sources;
		this.sources = new LinkedList<>();
		return memory;
	}
}
