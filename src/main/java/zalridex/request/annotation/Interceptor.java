package zalridex.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记拦截处理类，由RequestProcessor生成zalridex.request.processor.Interceptor
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Interceptor {

    /**
     * 需要拦截的code
     */
    String[] code();
}
