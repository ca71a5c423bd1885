package de.galbevo.firstspirit.generate.inline;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** A db url creator records the media referenced over a remote connection in the remote media set. */
public class DbUrlCreatorTest {

  @Test
  public void mediaReferencedOverARemoteConnectionAreRecorded() {
    final Set<DbUrlCreator.RemoteMediaKey> remoteMedia = new HashSet<>();
    final Map<String, Object> context = new HashMap<>();
    context.put(DbInlineUtil.DELEGATE_URLCREATOR, stub(UrlCreator.class, new HashMap<>()));
    context.put(DbInlineUtil.REMOTE_MEDIA_SET, remoteMedia);
    final Map<String, Object> answers = new HashMap<>();
    answers.put("getProperty", context);
    answers.put("getScheduleContext", stub(ScheduleContext.class, answers));
    answers.put("isRemote", true);
    answers.put("getConnection", stub(Connection.class, answers));
    answers.put("getUserService", stub(UserService.class, answers));
    answers.put("getId", 42L);
    answers.put("getProject", stub(Project.class, Collections.singletonMap("getId", 7L)));
    final DbUrlCreator creator = new DbUrlCreator();
    creator.init(stub(GenerationContext.class, answers));

    creator.mediaReferenced(stub(Media.class, answers), null, null);

    assertEquals(1, remoteMedia.size());
    final DbUrlCreator.RemoteMediaKey key = remoteMedia.iterator().next();
    assertEquals(7L, key.getProjectId());
    assertEquals(42L, key.getNodeId());
  }

  /** Answers each call by the method's name; a map answer to getProperty is looked up by the key. */
  private static <T> T stub(final Class<T> type, final Map<String, ?> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      final Object answer = answers.get(method.getName());
      return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
    }));
  }
}
