// Options for ts.transpileModule on .tsp pages. The page class keeps the text between the
// first 78 characters (the AMD "define(...) {" line and its "use strict" line) and the last
// "});", then reads the inline source map after the output, so the output must be an AMD
// module (moduleDetection Force wraps a page without imports too) with an inline source map.
var transpileOptions = {
  compilerOptions: {
    module: ts.ModuleKind.AMD,
    moduleDetection: ts.ModuleDetectionKind.Force,
    target: ts.ScriptTarget.ES2020,
    inlineSourceMap: true
  }
};
