package com.mivano.vpn

/** Short `Class.method:line` label for a stack frame. */
internal object StopStackHintFormat : (StackTraceElement) -> CharSequence {
    /**
     * Foo.run at line 42 in a.b gives Foo.run:42; unknown lines print negative.
     */
    override fun invoke(it: StackTraceElement): CharSequence =
        "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
}
