/*
 * Flags uses of elements annotated with DIDInternalElement in code outside the
 * com.evtetec.id.android package. init registers the processor as a javac task listener, and
 * process only claims the annotation. After each compilation unit is analyzed, finished walks its
 * imports and method invocations and resolves each one to a symbol. processJcTree then reports an
 * error or a mandatory warning, chosen by the annotation's isError flag, with text built by
 * getAnnotationMessage. Reporting uses the Trees instance stored in init, so init must run before
 * any finished event arrives.
 */
package com.evtetec.id.android.processor;

import com.sun.source.tree.ImportTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;

import java.util.Collections;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes("com.evtetec.id.android.processor.DIDInternalElement")
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class DIDAnnotationProcessor extends AbstractProcessor implements TaskListener {

    private static final String ERROR_MESSAGE_FORMAT =
            "Usage of %s (%s) is restricted. The %s is internal to OneID SDK.";
    private static final String WARNING_MESSAGE_FORMAT =
            "Usage of %s (%s) is restricted. The %s is internal to OneID SDK and is subject to change without notice. Use at your own risk!";
    private static final String DEFAULT_METHOD_FORMAT = "%s#%s";
    private static final String ONEID_PACKAGE = "com.evtetec.id.android";

    private Trees trees;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);

        trees = Trees.instance(processingEnv);

        // The cast assumes the javac implementation; under any other processing environment it
        // throws ClassCastException.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        JavacTask task = context.get(JavacTask.class);
        // Without a JavacTask in the context no listener is registered, and no usage diagnostics
        // are produced at all.
        if (task != null) {
            task.setTaskListener(this);
        }
    }

    /**
     * Overrides the RELEASE_7 value from the class annotation, so the processor accepts whatever
     * source level the running compiler supports.
     */
    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Collections.singleton(DIDInternalElement.class.getName());
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Returning true claims the annotation so no later processor handles it; the actual checks
        // happen in finished, not in rounds.
        return true;
    }

    @Override
    public void started(TaskEvent e) {
    }

    @Override
    public void finished(final TaskEvent taskEvent) {
        // Only ANALYZE events are used because by then trees are attributed and TreeInfo.symbol
        // can resolve them to elements.
        if (taskEvent.getKind() == TaskEvent.Kind.ANALYZE) {
            // A compilation unit in the default package has no package name; it becomes an empty
            // string, which never contains the SDK package, so such code is always checked.
            final String packageName = taskEvent.getCompilationUnit().getPackageName() == null
                    ? "" : taskEvent.getCompilationUnit().getPackageName().toString();
            taskEvent.getCompilationUnit().accept(new TreeScanner<Void, Void>() {
                @Override
                public Void visitImport(ImportTree node, Void v) {
                    // An import of an annotated type is reported on its own, even if the type is
                    // never used later in the file.
                    processJcTree((JCTree) node.getQualifiedIdentifier(), packageName, taskEvent);

                    return super.visitImport(node, v);
                }

                @Override
                public Void visitMethodInvocation(MethodInvocationTree methodInv, Void v) {
                    processJcTree((JCTree) methodInv.getMethodSelect(), packageName, taskEvent);

                    return super.visitMethodInvocation(methodInv, v);
                }
            }, null);
        }
    }

    private void processJcTree(JCTree jcTree, String packageName, TaskEvent taskEvent) {
        Element element = TreeInfo.symbol(jcTree);

        if (element != null) {
            DIDInternalElement annotation = element.getAnnotation(DIDInternalElement.class);

            // The exemption uses contains rather than startsWith, so any package whose name
            // includes the SDK package anywhere, such as com.evtetec.id.android.ui, is not
            // reported.
            if (annotation != null && !packageName.contains(ONEID_PACKAGE)) {
                Diagnostic.Kind diagnosticKind = annotation.isError() ? Diagnostic.Kind.ERROR : Diagnostic.Kind.MANDATORY_WARNING;
                trees.printMessage(diagnosticKind, getAnnotationMessage(element, annotation.isError()), jcTree, taskEvent.getCompilationUnit());
            }
        }
    }

    private String getAnnotationMessage(Element element, boolean isError) {
        String elementName = element.toString();

        if (element.getKind() == ElementKind.METHOD) {
            // For a method foo(int) declared in class com.x.A, this yields "com.x.A#foo(int)".
            elementName = String.format(DEFAULT_METHOD_FORMAT, element.getEnclosingElement().toString(), element.toString());
        }

        // The lowercased kind, such as "method" or "class", fills both the first and third
        // placeholders of the message.
        String typeString = element.getKind().toString().toLowerCase();

        return String.format(isError ? ERROR_MESSAGE_FORMAT : WARNING_MESSAGE_FORMAT, typeString, elementName, typeString);
    }
}
