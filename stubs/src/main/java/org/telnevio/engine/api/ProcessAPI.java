package org.telnevio.engine.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.exception.ExpressionEvaluationException;
import org.telnevio.engine.expression.Expression;
import org.telnevio.engine.operation.Operation;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Stand-in for the BPM engine: the calls on processes, their instances and tasks, for one session. Expressions and
 * connectors run in a {@link Scope}, which gives the process data they see; only a current instance or task keeps
 * what their operations set. The stand-in connector takes its evaluated inputs as its outputs.
 */
public class ProcessAPI {

    /**
     * Where an expression or a connector runs
     */
    public enum Scope {
        PROCESS_DEFINITION, AT_PROCESS_INSTANTIATION, PROCESS_INSTANCE, COMPLETED_PROCESS_INSTANCE, ACTIVITY_INSTANCE, COMPLETED_ACTIVITY_INSTANCE
    }

    ProcessAPI() {
    }

    public ProcessDefinition getProcessDefinition(final long id) throws EngineException {
        return Engine.getDefinition(id);
    }

    public ProcessInstance getProcessInstance(final long id) throws EngineException {
        final ProcessInstance instance = Engine.INSTANCES.get(id);
        if (instance == null) {
            throw new EngineException("No process instance with id " + id);
        }
        return instance;
    }

    public ActivityInstance getActivityInstance(final long id) throws EngineException {
        final ActivityInstance task = Engine.TASKS.get(id);
        if (task == null) {
            throw new EngineException("No task with id " + id);
        }
        return task;
    }

    public long startProcess(final long processDefinitionId, final List<Operation> operations, final Map<String, Serializable> context)
            throws EngineException {
        final ProcessDefinition definition = getProcessDefinition(processDefinitionId);
        final Map<String, Serializable> data = definition.getInitialData();
        apply(operations, context, data);
        final ProcessInstance instance = new ProcessInstance(Engine.nextId(), processDefinitionId, data);
        if (definition.getTaskName() != null) {
            final ActivityInstance task = new ActivityInstance(Engine.nextId(), instance.getId());
            instance.setTaskId(task.getId());
            Engine.TASKS.put(task.getId(), task);
        }
        Engine.INSTANCES.put(instance.getId(), instance);
        return instance.getId();
    }

    /**
     * Execute a task, once: then the task and its instance are archived.
     */
    public void executeTask(final long taskId, final List<Operation> operations, final Map<String, Serializable> context) throws EngineException {
        final ActivityInstance task = getActivityInstance(taskId);
        synchronized (task) {
            if (task.isArchived()) {
                throw new EngineException("The task " + taskId + " was already executed");
            }
            final ProcessInstance instance = getProcessInstance(task.getProcessInstanceId());
            apply(operations, context, instance.getData());
            task.archive(new HashMap<String, Serializable>(instance.getData()));
            instance.archive();
        }
    }

    /**
     * @param expressions
     *            the expressions, each with the context it is evaluated with
     * @return the values of the expressions, by expression name
     */
    public Map<String, Serializable> evaluateExpressions(final Scope scope, final long id, final Map<Expression, Map<String, Serializable>> expressions)
            throws EngineException {
        final Map<String, Serializable> data = getData(scope, id);
        final Map<String, Serializable> values = new HashMap<String, Serializable>();
        for (final Entry<Expression, Map<String, Serializable>> expression : expressions.entrySet()) {
            values.put(expression.getKey().getName(), evaluate(expression.getKey(), expression.getValue(), data));
        }
        return values;
    }

    /**
     * Execute a connector: each input is evaluated with the context and its own input values; the output operations
     * are evaluated with the context and the outputs.
     * 
     * @return the outputs by input name, and the results of the output operations by variable name
     */
    public Map<String, Serializable> executeConnector(final Scope scope, final long id, final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context) throws EngineException {
        final Map<String, Serializable> data = getData(scope, id);
        try {
            final Map<String, Serializable> results = new HashMap<String, Serializable>();
            for (final Entry<String, Expression> input : inputs.entrySet()) {
                final Map<String, Serializable> inputContext = new HashMap<String, Serializable>(context);
                if (inputValues.get(input.getKey()) != null) {
                    inputContext.putAll(inputValues.get(input.getKey()));
                }
                results.put(input.getKey(), evaluate(input.getValue(), inputContext, data));
            }
            final Map<String, Serializable> operationsContext = new HashMap<String, Serializable>(context);
            operationsContext.putAll(results);
            results.putAll(apply(operations, operationsContext, data));
            return results;
        } catch (final EngineException e) {
            throw new EngineException("The connector " + connectorId + " " + version + " failed", e);
        }
    }

    private Map<String, Serializable> getData(final Scope scope, final long id) throws EngineException {
        switch (scope) {
            case PROCESS_DEFINITION:
                return getProcessDefinition(id).getInitialData();
            case AT_PROCESS_INSTANTIATION:
                return new HashMap<String, Serializable>(getProcessInstance(id).getInstantiationData());
            case PROCESS_INSTANCE:
            case COMPLETED_PROCESS_INSTANCE:
                final ProcessInstance instance = getProcessInstance(id);
                checkArchived("process instance", id, instance.isArchived(), scope == Scope.COMPLETED_PROCESS_INSTANCE);
                return instance.isArchived() ? new HashMap<String, Serializable>(instance.getData()) : instance.getData();
            default:
                final ActivityInstance task = getActivityInstance(id);
                checkArchived("task", id, task.isArchived(), scope == Scope.COMPLETED_ACTIVITY_INSTANCE);
                return task.isArchived() ? new HashMap<String, Serializable>(task.getCompletionData()) : getProcessInstance(task.getProcessInstanceId()).getData();
        }
    }

    private void checkArchived(final String kind, final long id, final boolean archived, final boolean expected) throws EngineException {
        if (archived != expected) {
            throw new EngineException("The " + kind + " " + id + (archived ? " is archived" : " is not archived"));
        }
    }

    private Map<String, Serializable> apply(final List<Operation> operations, final Map<String, Serializable> context, final Map<String, Serializable> data)
            throws EngineException {
        final Map<String, Serializable> results = new HashMap<String, Serializable>();
        for (final Operation operation : operations) {
            if (!Operation.ASSIGNMENT.equals(operation.getType())) {
                throw new EngineException("Unsupported operation type " + operation.getType());
            }
            final Serializable value = evaluate(operation.getRightOperand(), context, data);
            data.put(operation.getVariableName(), value);
            results.put(operation.getVariableName(), value);
        }
        return results;
    }

    private Serializable evaluate(final Expression expression, final Map<String, Serializable> context, final Map<String, Serializable> data)
            throws ExpressionEvaluationException {
        final String content = expression.getContent();
        try {
            switch (String.valueOf(expression.getExpressionType())) {
                case "TYPE_CONSTANT":
                    if (String.class.getName().equals(expression.getReturnType())) {
                        return content;
                    }
                    return (Serializable) Class.forName(expression.getReturnType()).getMethod("valueOf", String.class).invoke(null, content);
                case "TYPE_INPUT":
                    return context.get(content);
                case "TYPE_VARIABLE":
                    if (!data.containsKey(content)) {
                        throw new IllegalArgumentException("No process data named " + content);
                    }
                    return data.get(content);
                case "TYPE_READ_ONLY_SCRIPT":
                    final Binding binding = new Binding();
                    data.forEach(binding::setVariable);
                    context.forEach(binding::setVariable);
                    final Object value = new GroovyShell(binding).evaluate(content);
                    return value instanceof CharSequence ? value.toString() : (Serializable) value;
                default:
                    throw new IllegalArgumentException("Unsupported expression type " + expression.getExpressionType());
            }
        } catch (final Exception e) {
            throw new ExpressionEvaluationException("The expression " + expression.getName() + " can't be evaluated: " + e, e);
        }
    }

}
