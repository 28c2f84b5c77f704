// Evaluated before every .tsp page script. The transpiled page starts with
// Object.defineProperty(exports, "__esModule", ...) (its AMD wrapper is cut off), so it needs
// an "exports" object.
var exports = {};
