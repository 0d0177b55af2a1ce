#!/bin/bash
# Builds the app's JNI libraries for the host: bash src/main/c/build.sh OUTDIR
# Output: OUTDIR/libffmpeg.so, libyuv2rgb.so, libx264sdk.so, libmp4Muxer.so.
# Needs gcc, pkg-config and the dev packages of libavformat, libavcodec, libswscale, libavutil
# and x264. JAVA_HOME defaults to the JDK of the javac on the PATH.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
OUT="$1"
SRC="$(cd "$(dirname "$0")" && pwd)"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVAC="$(command -v javac)" || { echo "javac not found and JAVA_HOME unset" >&2; exit 1; }
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$JAVAC")")")"
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "no jni.h under $JAVA_HOME/include" >&2
    exit 1
fi

mkdir -p "$OUT"
CFLAGS="-O2 -Wall -shared -fPIC -Wl,--no-undefined -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
AV="$(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)"
X264="$(pkg-config --cflags --libs x264)"

# shellcheck disable=SC2086
gcc $CFLAGS -o "$OUT/libffmpeg.so" "$SRC/ffmpeg_player.c" $AV
gcc $CFLAGS -o "$OUT/libyuv2rgb.so" "$SRC/yuv2rgb.c"
gcc $CFLAGS -o "$OUT/libx264sdk.so" "$SRC/x264sdk.c" $X264
gcc $CFLAGS -pthread -o "$OUT/libmp4Muxer.so" "$SRC/mp4_muxer.c" $AV
echo "built into $OUT"
