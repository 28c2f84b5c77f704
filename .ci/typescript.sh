#!/usr/bin/env bash
# Installs the npm package typescript (pinned) into a cache directory and copies its
# lib/typescript.js into APP_HOME/sys/jslib/, where .tsp pages load it as a motor-level jslib.
# usage: .ci/typescript.sh [APP_HOME]   (default: example/ next to this script)
set -euo pipefail
TS_VERSION="${MAPLECAT_TYPESCRIPT_VERSION:-5.9.3}"
APP_HOME="${1:-$(dirname "$0")/../example}"
CACHE_DIR="${MAPLECAT_TYPESCRIPT_CACHE:-${XDG_CACHE_HOME:-$HOME/.cache}/maplecat/typescript-$TS_VERSION}"

if [ ! -f "$CACHE_DIR/node_modules/typescript/lib/typescript.js" ]; then
	mkdir -p "$CACHE_DIR"
	npm install --prefix "$CACHE_DIR" --no-save --no-audit --no-fund "typescript@$TS_VERSION"
fi
mkdir -p "$APP_HOME/sys/jslib"
cp "$CACHE_DIR/node_modules/typescript/lib/typescript.js" "$APP_HOME/sys/jslib/typescript.js"
