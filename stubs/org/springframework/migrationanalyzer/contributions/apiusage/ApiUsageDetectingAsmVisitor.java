/*
 * Stand-in for the apiusage library, which no registry serves; written from the callers in
 * BinaryAnalyserSensor.
 */
package org.springframework.migrationanalyzer.contributions.apiusage;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Hands the detector each type that the visited class uses, with the line of the use inside
 * method code and 0 elsewhere.
 */
public class ApiUsageDetectingAsmVisitor extends ClassVisitor
{
  private final ApiUsageDetector detector;
  private final Set<ApiUsage> results = new HashSet<>();
  private String className;

  public ApiUsageDetectingAsmVisitor(ApiUsageDetector detector)
  {
    super(Opcodes.ASM9);
    this.detector = detector;
  }

  public Set<ApiUsage> getResults()
  {
    return results;
  }

  /** Reports a type given as a descriptor or, for an internal name, as Type.getObjectType. */
  private void use(Type type, int lineNumber)
  {
    if(type.getSort() == Type.ARRAY) type = type.getElementType();
    if(type.getSort() == Type.OBJECT) {
      results.addAll(detector.detectApiUsages(type.getClassName(), className, lineNumber));
    }
  }

  /** Reports an annotation's type with line 0, wherever the annotation stands. */
  private AnnotationVisitor annotation(String descriptor)
  {
    use(Type.getType(descriptor), 0);
    return null;
  }

  private void useName(String internalName, int lineNumber)
  {
    if(internalName != null) use(Type.getObjectType(internalName), lineNumber);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    className = Type.getObjectType(name).getClassName();
    useName(superName, 0);
    for(String anInterface : interfaces) useName(anInterface, 0);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) { return annotation(descriptor); }

  @Override
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value)
  {
    use(Type.getType(descriptor), 0);
    return new FieldVisitor(Opcodes.ASM9) {
      @Override
      public AnnotationVisitor visitAnnotation(String annotation, boolean visible) { return annotation(annotation); }
    };
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
  {
    Type method = Type.getMethodType(descriptor);
    use(method.getReturnType(), 0);
    for(Type argument : method.getArgumentTypes()) use(argument, 0);
    if(exceptions != null) for(String exception : exceptions) useName(exception, 0);

    return new MethodVisitor(Opcodes.ASM9) {
      // the line of the instructions that follow, from the method's line numbers
      private int line;

      @Override
      public void visitLineNumber(int lineNumber, Label start) { line = lineNumber; }

      @Override
      public AnnotationVisitor visitAnnotation(String annotation, boolean visible) { return annotation(annotation); }

      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
      {
        useName(owner, line);
      }

      @Override
      public void visitFieldInsn(int opcode, String owner, String name, String descriptor) { useName(owner, line); }

      @Override
      public void visitTypeInsn(int opcode, String type) { useName(type, line); }
    };
  }
}
