/* Signal types of the generated code (code generator stand-in) */
#ifndef SIGNAL4_H
#define SIGNAL4_H
typedef double dreal;
typedef short boolean;
boolean sig_bool(dreal x);
#endif
