# WelneNor HTTPS helper for Windows PowerShell 5.1. POSTs the bytes of -BodyFile as JSON to -Url
# through the system proxy and prints one compact JSON line: {statusCode, body}, for HTTP error codes
# too, or {error} when no answer came.
param([Parameter(Mandatory = $true)][string]$Url, [Parameter(Mandatory = $true)][string]$BodyFile)
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

function Write-Line($value) {
    [Console]::Out.WriteLine(($value | ConvertTo-Json -Compress))
}

try {
    [Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12
    $bytes = [IO.File]::ReadAllBytes($BodyFile)
    $request = [Net.HttpWebRequest]::Create($Url)
    $request.Method = 'POST'
    $request.ContentType = 'application/json'
    $request.Headers.Add('Origin', 'https://music.youtube.com')
    $request.UserAgent = 'Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36'
    $request.Proxy = [Net.WebRequest]::GetSystemWebProxy()
    $request.Proxy.Credentials = [Net.CredentialCache]::DefaultCredentials
    $request.Timeout = 8000
    $stream = $request.GetRequestStream()
    $stream.Write($bytes, 0, $bytes.Length)
    $stream.Close()
    try {
        $response = $request.GetResponse()
    } catch {
        # An HTTP error code still carries a response, which is reported like any other.
        $failure = $_.Exception
        while ($null -ne $failure -and -not ($failure -is [Net.WebException])) { $failure = $failure.InnerException }
        if ($null -eq $failure -or $null -eq $failure.Response) { throw }
        $response = $failure.Response
    }
    $reader = New-Object IO.StreamReader($response.GetResponseStream(), [Text.Encoding]::UTF8)
    Write-Line ([ordered]@{ statusCode = [int]$response.StatusCode; body = $reader.ReadToEnd() })
    $reader.Close()
} catch {
    Write-Line @{ error = $_.Exception.Message }
}
