package tuple;

/**
 * Holds three values of independent types; the fields are public and mutable, so callers read or
 * replace each one directly.
 */
public class Triple<T1, T2, T3>{

    // T型のメンバ変数
    public T1 first;
    public T2 second;
    public T3 third;


    //コンストラクタ
    private Triple(T1 first, T2 second, T3 third){
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * テンプレートを利用して型を汎用化したインスタンス生成メソッド
     * @param first T1型の引数
     * @param <T1> T1という型を渡す
     * @param second T2型の引数
     * @param <T2> T2という型を渡す
     * @param third T3型の引数
     * @param <T3> T3という型を渡す
     * @return 生成したTriple
     */
    public static <T1, T2, T3> Triple<T1, T2, T3> of(T1 first, T2 second, T3 third){

        return new Triple<>(first, second, third);

    }

}
