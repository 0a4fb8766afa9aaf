/*
 * Annotation processor that finds the one class marked with Interceptor and generates a public
 * class zalridex.request.processor.Interceptor from it. process collects the annotated class's
 * binary name and the annotation's code strings, and buildFile turns them into two private static
 * fields and two static methods through JavaPoet. The generated shouldIntercept matches a code
 * against the stored strings, and createHandler loads the annotated class by name and instantiates
 * it reflectively. init must run first, because it stores the Filer that buildFile writes through.
 */
package zalridex.request.processor;

import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import zalridex.request.annotation.Interceptor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;

/**
 * 处理{@link Interceptor}注解类，生成Interceptor类
 */

@SupportedAnnotationTypes({"zalridex.request.annotation.Interceptor"})
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class RequestProcessor extends AbstractProcessor {

    // Output sink for generated sources, taken from the processing environment in init.
    private Filer mFiler;
    // Compiler message channel, stored in init.
    private Messager mMessager;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        mFiler = processingEnv.getFiler();
        mMessager = processingEnv.getMessager();
        // Writes "0" to standard output whenever the processor is initialized.
        print("0");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {

        // A round in which none of the supported annotations appear is left unclaimed by returning
        // false.
        if (annotations == null || annotations.isEmpty()) {
            return false;
        }

        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(Interceptor.class);
        if (elements == null) {
            return false;
        }
        // At most one annotated class is allowed, because the generated class holds a single
        // handler name; a second one aborts processing with an exception.
        if (elements.size() > 1) {
            throw new IllegalArgumentException("1 interceptor at most");
        }

        String handler = null;
        Interceptor interceptor = null;
        Iterator<? extends Element> iterator = elements.iterator();

        // With the size check above, this loop runs at most once, so the fields hold the values of
        // the single annotated element.
        while (iterator.hasNext()) {
            Element element = iterator.next();
            TypeElement e = (TypeElement) element;
            // The binary name uses '$' for nested classes, the form Class.forName expects in the
            // generated createHandler.
            handler = processingEnv.getElementUtils().getBinaryName(e).toString();
            interceptor = element.getAnnotation(Interceptor.class);
        }

        // Returning true claims the annotation, so other processors do not receive it in this
        // round.
        buildFile(interceptor.code(), handler);
        return true;
    }

    /**
     * 生成属性或者方法的定义
     */
    private void buildFile(String[] codes, String handlerName) {

        //private static final String sHandler = "com.example.InterceptHandler";
        //private static final String[] sCodes = new String[] {"xxx", "xxx"};

        FieldSpec handler = FieldSpec
                .builder(
                        String.class,
                        "sHandler",
                        Modifier.FINAL, Modifier.STATIC, Modifier.PRIVATE
                )
                .initializer("$S", handlerName)
                .build();

        // The initializer is inserted as literal source text built by array2String rather than as
        // a JavaPoet array.
        FieldSpec codeField = FieldSpec.builder(
                TypeName.get(String[].class), "sCodes", Modifier.FINAL, Modifier.STATIC, Modifier.PRIVATE)
                .initializer("$L", array2String(codes))
                .build();

        //public static boolean shouldIntercept(String code)
        MethodSpec methodIntercept = MethodSpec.methodBuilder("shouldIntercept")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(boolean.class)
                .addParameter(String.class, "code")
                .addCode(
                        CodeBlock.builder()
                                .add("if($L == null && $L.length == 0)return false;", "sCodes", "sCodes")
                                .add("for (String sc : $L)", "sCodes")
                                .add("if (sc.equals(code)) return true;")
                                .add("return false;")
                                .build()
                )
                .build();

        // The generated body loads the class named by sHandler and calls its no-argument
        // constructor; any of the three listed exceptions is printed and the method returns null.
        MethodSpec methodCreateHandler = MethodSpec.methodBuilder("createHandler")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(Object.class)
                .addCode(
                        CodeBlock.builder()
                                .add(
                                        "     try {\n" +
                                                "            Class cls = Class.forName(sHandler);\n" +
                                                "            return cls.newInstance();\n" +
                                                "        } catch (ClassNotFoundException e) {\n" +
                                                "            e.printStackTrace();\n" +
                                                "        } catch (IllegalAccessException e) {\n" +
                                                "            e.printStackTrace();\n" +
                                                "        } catch (InstantiationException e) {\n" +
                                                "            e.printStackTrace();\n" +
                                                "        }\n" +
                                                "        return null;")
                                .build()
                )
                .build();

        // The class name and package are fixed, so every build produces
        // zalridex.request.processor.Interceptor.
        TypeSpec typeSpec = TypeSpec.classBuilder("Interceptor")
                .addModifiers(Modifier.PUBLIC)
                .addField(handler)
                .addField(codeField)
                .addMethod(methodIntercept)
                .addMethod(methodCreateHandler)
                .build();

        // JavaPoet writes the file through the Filer, so the compiler compiles the generated class
        // in a later round.
        try {
            JavaFile.builder("zalridex.request.processor", typeSpec)
                    .build()
                    .writeTo(mFiler);
        } catch (IOException e) {
            // A write failure is only printed, and process still returns true for the round.
            e.printStackTrace();
        }
    }

    // Renders an array as Java source. For {"a", "b"} each element is quoted and escaped through
    // CodeBlock's $S, giving new String[]{"a","b",} before the trim below; null or empty input
    // gives new String[]{}.
    private String array2String(String[] array) {

        StringBuilder sb = new StringBuilder();
        sb.append("new String[]{");

        if (array != null && array.length > 0) {
            for (String s : array) {
                sb.append(CodeBlock.of("$S", s)).append(",");
            }
            // Removes the comma left after the last element, so new String[]{"a","b",} becomes new
            // String[]{"a","b"}.
            sb.delete(sb.length() - 1, sb.length());
        }

        sb.append("}");

        return sb.toString();
    }


    // Writes to standard output rather than the stored Messager.
    private void print(String msg) {
        System.out.println(msg);
    }
}
