package br.com.raltator.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.raltator.android.player.fm98.R;

/**
 * Implementa as funcionalidades do menu principal comum a todas as activities.
 */
public abstract class BaseActivity extends Activity
{
	private static final String TAG = "Radio BaseActivity";
	/**
	 * Static, so one flag is shared by every activity of this base class in the process.
	 */
	static boolean isExitMenuClicked;

	/**
	 * Ajusta a inicialização das varíaveis.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any newly created activity clears the flag, so a fresh launch after Sair is not closed
		// at once.
		isExitMenuClicked = false;
		// Volume keys adjust the music stream, which is what playback uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Encerra esta activity ao retornar a ela se o Sair tiver sido clicado.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each activity that resumes while the flag is set finishes, unwinding the whole back
		// stack one screen at a time.
		if (isExitMenuClicked)
			finish();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop(): Bye!");
		super.onStop();
	}

	/**
	 * Cria o menu de opções (Option Menu).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Tratamento de cliques no menu.
	 *
	 * Se a activity atual corresponder a que está sendo chamada, repassa ao tratamento padrão.
	 * Senão, cria uma nova com o contexto da activity chamada e invoca.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		Intent intent = null;
		String thisClassName = this.getClass().getName();
		String thisPackageName = BaseActivity.class.getPackage().getName();

		/**
		 * Ao pressionar uma tecla correspondente a um das opções,
		 * dispara um Intent Android para acionar a activity correspondente.
		 * Usa o botão "back" para voltar.
		 */
		switch(item.getItemId())
		{
			case R.id.radio:
				// When the current screen is the one selected, no new instance is stacked; the
				// item falls through to default handling.
				if (!thisClassName.equals(thisPackageName + ".MainActivity")) {
					intent = new Intent(this, MainActivity.class);
					// Brings an existing MainActivity to the front and finishes the screens above
					// it, instead of creating another player.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.website:
				if (!thisClassName.equals(thisPackageName + ".WebsiteActivity")) {
					intent = new Intent(this, WebsiteActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.facebook:
				if (!thisClassName.equals(thisPackageName + ".FacebookActivity")) {
					intent = new Intent(this, FacebookActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.twitter:
				if (!thisClassName.equals(thisPackageName + ".TwitterActivity")) {
					intent = new Intent(this, TwitterActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.instagram:
				if (!thisClassName.equals(thisPackageName + ".InstagramActivity")) {
					intent = new Intent(this, InstagramActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.youtube:
				if (!thisClassName.equals(thisPackageName + ".YoutubeActivity")) {
					intent = new Intent(this, YoutubeActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.about:
				if (!thisClassName.equals(thisPackageName + ".AboutActivity")) {
					intent = new Intent(this, AboutActivity.class);
					startActivity(intent);
					return ret;
				}
				break;
			case R.id.exit:
				// Only shows the confirmation; nothing closes until Sim is pressed.
				letsGetOut();
				return ret;
			default:
				break;
		}
		// trata outros textos no menu.
		ret = super.onOptionsItemSelected(item);
		return ret;
	}

	private void letsGetOut()
	{
		String title  = "Sair";
		String message = "Fechar o aplicativo?";
		String buttonYesString = "Sim";
		String buttonNoString = "Não";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);
		// Back or an outside tap dismisses without exiting.
		builder.setCancelable(true);
		builder.setPositiveButton(buttonYesString,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Set before finish() so the activity beneath sees it in onResume().
				isExitMenuClicked = true;
				finish();
			}
		});

		builder.setNegativeButton(buttonNoString, null);

		builder.show();
	}
}
