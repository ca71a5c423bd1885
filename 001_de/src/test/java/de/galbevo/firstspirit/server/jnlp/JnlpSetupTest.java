package de.galbevo.firstspirit.server.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The main classes JnlpSetup names for the Web Start files load and have a main method. */
public class JnlpSetupTest {

  /** No code of the repository viewer is in the project. */
  private static final String ABSENT_VIEWER = "de.galbevo.firstspirit.admin.repository.RepositoryViewer";

  @Test
  public void mainClassesLoad() throws Exception {
    final List<String> classNames = new ArrayList<>();
    // The names are read from the bytecode of JnlpSetup itself, not taken from running it.
    try (InputStream in = JnlpSetup.class.getResourceAsStream("JnlpSetup.class")) {
      new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
          return new MethodVisitor(Opcodes.ASM9) {
            // The last constant loaded; it is taken as the value of the next write to _className.
            private Object _constant;

            @Override
            public void visitLdcInsn(Object value) {
              _constant = value;
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String field, String descriptor) {
              if (opcode == Opcodes.PUTFIELD && "_className".equals(field)) {
                // This relies on each class name being a string constant loaded just before the
                // field write; any other constant there fails the cast.
                classNames.add((String) _constant);
              }
            }
          };
        }
      }, 0);
    }
    // Exactly three names must be found, so a changed way of setting _className shows up here.
    assertEquals(classNames.toString(), 3, classNames.size());

    final List<String> missing = new ArrayList<>();
    for (String className : classNames) {
      try {
        // initialize false loads the class without running its static initializers.
        final Class<?> mainClass = Class.forName(className, false, getClass().getClassLoader());
        // getMethod finds only a public main; a missing one throws NoSuchMethodException.
        assertTrue(className, Modifier.isStatic(mainClass.getMethod("main", String[].class).getModifiers()));
      } catch (ClassNotFoundException e) {
        missing.add(className);
      }
    }
    // The viewer is the only class allowed to be missing; any other missing name fails.
    assertEquals(Collections.singletonList(ABSENT_VIEWER), missing);
  }
}
