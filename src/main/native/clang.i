/* SWIG interface of libclang's C API (clang-c/Index.h) for the Java package eu.galriro.clang. */
%module Clang
%{
#include <clang-c/Index.h>
%}
%include "enums.swg"
%pragma(java) jniclasscode=%{
  static { System.loadLibrary("clangjni"); }
%}
%javaconst(1);
/* an OR of two enumerators, which does not compile as a Java constant */
%javaconst(0) CXGlobalOpt_ThreadBackgroundPriorityForAll;
/* aliases declared before the real kinds would be returned by swigToEnum instead of them */
%ignore CXCursor_FirstRef;
%ignore CXCursor_FirstInvalid;
%ignore CXCursor_FirstExpr;
%ignore CXCursor_FirstStmt;
%ignore CXCursor_FirstAttr;
%include "cpointer.i"
%include "various.i"
%apply char **STRING_ARRAY { const char *const *command_line_args };
%include "clang-c/ExternC.h"
%include "clang-c/Platform.h"
%include "clang-c/CXErrorCode.h"
%include "clang-c/CXString.h"
%include "clang-c/Index.h"
/* out-parameters of clang_getSpellingLocation */
%pointer_functions(unsigned int, uintp);
%pointer_functions(CXFile, CXFilep);
