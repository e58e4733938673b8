#!/bin/sh
# Generates the Java binding of libclang (package eu.galriro.clang) with SWIG into
# target/generated-sources/clang and builds the JNI library target/native/libclangjni.so.
# Needs Debian's swig and libclang-dev (LLVM 14), gcc and a JDK (JAVA_HOME or javac on the PATH).
set -e
cd "$(dirname "$0")/../../.."
if [ -z "$JAVA_HOME" ]; then JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")"); fi
LLVM_CONFIG=${LLVM_CONFIG:-llvm-config-14}
INCLUDE_DIR=$($LLVM_CONFIG --includedir)
LIB_DIR=$($LLVM_CONFIG --libdir)
JAVA_OUT=target/generated-sources/clang/eu/galriro/clang
C_OUT=target/native-build
rm -rf "$JAVA_OUT" "$C_OUT"
mkdir -p "$JAVA_OUT" "$C_OUT" target/native
swig -java -w451 -package eu.galriro.clang -I"$INCLUDE_DIR" -outdir "$JAVA_OUT" -o "$C_OUT/clang_wrap.c" src/main/native/clang.i
gcc -shared -fPIC -O1 -w -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$INCLUDE_DIR" \
	"$C_OUT/clang_wrap.c" src/main/native/clang_visitor.c -L"$LIB_DIR" -lclang -Wl,-rpath,"$LIB_DIR" \
	-o target/native/libclangjni.so
