/* Signal helpers of the generated code (code generator stand-in) */
boolean sig_bool(dreal x)
{
    return (boolean) (x != 0.0);
}
