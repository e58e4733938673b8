/*
 * JNI bridge for clang_visitChildren: calls the static ClangBinding.dispatch(Object, long, long)
 * for each visited cursor. Child and parent cursors are copied to the heap (Java owns the copies),
 * since clang passes stack copies that die after the callback.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <clang-c/Index.h>

typedef struct {
	JNIEnv *env;
	jclass bindingClass;
	jmethodID dispatch;
	jobject visitor;
} VisitContext;

static CXCursor *copyCursor(CXCursor cursor) {
	CXCursor *copy = (CXCursor *) malloc(sizeof(CXCursor));
	*copy = cursor;
	return copy;
}

static enum CXChildVisitResult trampoline(CXCursor cursor, CXCursor parent, CXClientData data) {
	VisitContext *ctx = (VisitContext *) data;
	jint result = (*ctx->env)->CallStaticIntMethod(ctx->env, ctx->bindingClass, ctx->dispatch, ctx->visitor,
			(jlong) (intptr_t) copyCursor(cursor), (jlong) (intptr_t) copyCursor(parent));
	if ((*ctx->env)->ExceptionCheck(ctx->env)) {
		/* the pending exception propagates to the Java caller */
		return CXChildVisit_Break;
	}
	return (enum CXChildVisitResult) result;
}

JNIEXPORT jlong JNICALL Java_eu_galriro_clang_ClangBinding_visitChildrenNative(JNIEnv *env, jclass bindingClass,
		jlong cursorPtr, jobject visitor) {
	VisitContext ctx;
	ctx.env = env;
	ctx.bindingClass = bindingClass;
	ctx.dispatch = (*env)->GetStaticMethodID(env, bindingClass, "dispatch", "(Ljava/lang/Object;JJ)I");
	ctx.visitor = visitor;
	if (ctx.dispatch == NULL) {
		return 1;
	}
	return (jlong) clang_visitChildren(*(CXCursor *) (intptr_t) cursorPtr, trampoline, &ctx);
}
