package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;

public class WorkflowClientAgentImplTest {

    /** Interface stand-in answering the given method names; identity equality, defaults otherwise. */
    private static <T> T stub(final Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            final String name = method.getName();
            // equals and hashCode are checked before the answer map, so a stub always compares by
            // identity, even if the map names them.
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (answers.containsKey(name)) return answers.get(name);
            // An unanswered primitive return needs a boxed false or zero, because a proxy that
            // returns null for a primitive type throws NullPointerException.
            final Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            return null;
        }));
    }

    /**
     * Takes alternating name and value pairs, such as "getUser", user. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, Object> answers(final Object... pairs) {
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void workflowCannotStartOnElementWithoutWorkflowPermission() {
        // The same project stub goes to both host and workflow, and identity equality makes only
        // this one instance match.
        final Project project = stub(Project.class, answers());
        final User user = stub(User.class, answers());
        final UserService userService = stub(UserService.class, answers("getUser", user));
        final GuiHost host = stub(GuiHost.class, answers("getProject", project, "getUserService", userService));
        final Workflow workflow = stub(Workflow.class, answers("getProject", project, "getUid", "wf_permission_test"));
        // isWorkflowAllowed answers false for every workflow: the user may not start one here
        final IDProvider forbidden = stub(IDProvider.class, answers("isWorkflowAllowed", false));

        final WorkflowClientAgentImpl agent = new WorkflowClientAgentImpl(null, host);
        assertFalse(agent.canStartWorkflow(workflow, Collections.singletonList(forbidden)));
    }
}
